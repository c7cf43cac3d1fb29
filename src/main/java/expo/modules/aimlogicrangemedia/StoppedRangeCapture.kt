/*
 * Carries a stopped capture's account hash, job id, audio and stage files.
 */
package expo.modules.aimlogicrangemedia

import java.io.File

internal data class StoppedRangeCapture(
  val accountScopeHash: String,
  val jobId: String,
  val audioFile: File,
  val stageFile: File
)
