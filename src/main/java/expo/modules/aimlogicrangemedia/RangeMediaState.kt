/*
 * Builds the status maps reported while the range media service is not running or is only
 * starting. starting reuses the inactive snapshot and overrides a few keys, so both always carry
 * the same key set.
 */
package expo.modules.aimlogicrangemedia

internal object RangeMediaState {
  /**
   * Returns a new map on each call, with flags off, counters at zero and phases idle; only
   * activityAvailable is read live, from whether RangeMediaEventHub still holds an activity. The
   * reason goes into diagnosticReason, and needsAttention changes only rangeServiceState:
   * inactive("x", true) yields "NEEDS_ATTENTION", with every other key unchanged.
   */
  fun inactive(reason: String, needsAttention: Boolean = false): Map<String, Any?> =
    mapOf(
      "supported" to true,
      "armed" to false,
      "desiredArmed" to false,
      "sessionActive" to false,
      "captureReady" to false,
      "sessionCreated" to false,
      "activityAvailable" to (RangeMediaEventHub.currentActivity() != null),
      "activityControllerAttached" to false,
      "activityControllerOwned" to false,
      "activityFallbackAttached" to false,
      "activityHasWindowFocus" to false,
      "foregroundOnly" to false,
      "backgroundServiceUsed" to false,
      "rangeServiceState" to if (needsAttention) "NEEDS_ATTENTION" else "DISARMED",
      "capturePhase" to "IDLE",
      "captureConfigured" to false,
      "pendingCaptureJobCount" to 0,
      "sendTransportState" to "WAITING_FOR_JS_AUTH_UPLOAD",
      "notificationVisible" to false,
      "recordAudioPermissionGranted" to false,
      "postNotificationsPermissionGranted" to false,
      "notificationsEnabled" to false,
      "ownershipMode" to "NONE",
      "audioFocusRequested" to false,
      "audioFocusRequestActive" to false,
      "audioFocusGranted" to false,
      "audioFocusRequestMode" to "GAIN",
      "audioFocusState" to "NOT_REQUESTED",
      "audioFocusRequestResult" to "NOT_REQUESTED",
      "silentPlaybackUsed" to false,
      "silentPlaybackActive" to false,
      "silentPlaybackVolume" to 0.0,
      "playerPlayWhenReady" to false,
      "playerPlaybackState" to "UNAVAILABLE",
      "playerSuppressionReason" to "NONE",
      "audioRoute" to "unknown",
      "audioOutputs" to emptyList<Map<String, Any?>>(),
      "musicActive" to false,
      "sessionPlaybackState" to "UNAVAILABLE",
      "sessionPlaybackActions" to null,
      "diagnosticReason" to reason,
      "lastError" to null,
      "lastControllerPackage" to null,
      "lastAcceptedAction" to null,
      "lastEventAt" to null,
      "lastRawEventAt" to null,
      "lastRawEvent" to null,
      "rawEventCount" to 0,
      "acceptedEventCount" to 0,
      "duplicateEventCount" to 0
    )

  /**
   * Copies the inactive snapshot under reason "foreground_service_starting" and marks it armed,
   * desired-armed and using the background service, while capture, audio and permission fields
   * keep their inactive values.
   */
  fun starting(): Map<String, Any?> =
    inactive("foreground_service_starting").toMutableMap().apply {
      this["desiredArmed"] = true
      this["armed"] = true
      this["backgroundServiceUsed"] = true
      this["rangeServiceState"] = "OWNERSHIP_LOST_RECOVERING"
    }
}
