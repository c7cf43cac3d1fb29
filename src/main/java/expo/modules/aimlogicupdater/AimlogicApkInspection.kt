/*
 * Holds the facts read from one downloaded APK: its identity, version, size, file hash and signer
 * hash. asMap exposes them under keys that match the property names.
 */
package expo.modules.aimlogicupdater

data class AimlogicApkInspection(
  val fileUri: String,
  val packageName: String,
  val versionName: String,
  val versionCode: Long,
  val sizeBytes: Long,
  val sha256: String,
  val signingCertificateSha256: String
) {
  fun asMap(): Map<String, Any> =
    mapOf(
      "fileUri" to fileUri,
      "packageName" to packageName,
      "versionName" to versionName,
      "versionCode" to versionCode,
      "sizeBytes" to sizeBytes,
      "sha256" to sha256,
      "signingCertificateSha256" to signingCertificateSha256
    )
}
