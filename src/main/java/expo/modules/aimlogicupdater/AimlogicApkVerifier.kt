/*
 * Checks that a downloaded APK in the app's own cache or files directory is a genuine newer build
 * of the running app before it is installed. verifyForInstall first validates the expected values
 * it is given as strings, then calls inspect. inspect resolves the file through privateApkFile,
 * reads the archive's package info and signer certificates through PackageManager, and hashes the
 * file. The result is then compared against the package name and signer digest fixed in the
 * companion object and against the installed version. Both entry points, and installedAppInfo,
 * first require the running package to equal EXPECTED_PACKAGE_NAME.
 */
package expo.modules.aimlogicupdater

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale

class AimlogicApkVerifier(private val context: Context) {
  fun installedAppInfo(): Map<String, Any> {
    ensureRunningPackage()
    val info = installedPackageInfo()
    return mapOf(
      "packageName" to context.packageName,
      "versionName" to (info.versionName ?: ""),
      "versionCode" to info.versionCode(),
      "canRequestPackageInstalls" to canRequestPackageInstalls()
    )
  }

  /**
   * Before Android O (API 26) there is no per-app permission for installing packages to query, so
   * the result is true; from O on, PackageManager answers.
   */
  fun canRequestPackageInstalls(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

  fun inspect(fileUri: String): AimlogicApkInspection {
    ensureRunningPackage()
    val apkFile = privateApkFile(fileUri)
    val archiveInfo = archivePackageInfo(apkFile)
    val signerHashes = signerDigests(archiveInfo)
    // The digests are collected into a set, so a certificate that appears twice counts once; an
    // empty list never reaches this point because signerDigests throws first.
    if (signerHashes.size != 1) {
      throw SecurityException("The APK must contain exactly one current signing certificate.")
    }

    return AimlogicApkInspection(
      fileUri = Uri.fromFile(apkFile).toString(),
      packageName = archiveInfo.packageName,
      versionName = archiveInfo.versionName ?: "",
      versionCode = archiveInfo.versionCode(),
      sizeBytes = apkFile.length(),
      sha256 = sha256(apkFile),
      signingCertificateSha256 = signerHashes.single()
    )
  }

  fun verifyForInstall(
    fileUri: String,
    expectedSha256: String,
    expectedSizeBytes: String,
    expectedVersionCode: String,
    expectedVersionName: String
  ): AimlogicApkInspection {
    // The value is lowercased because hexDigest emits lowercase hex, so " ABC…" with surrounding
    // spaces compares equal to "abc…".
    val normalizedSha256 = expectedSha256.trim().lowercase(Locale.US)
    if (!normalizedSha256.matches(Regex("^[a-f0-9]{64}$"))) {
      throw SecurityException("The expected APK SHA-256 is invalid.")
    }
    val expectedSize = expectedSizeBytes.toLongOrNull()
      ?: throw SecurityException("The expected APK size is invalid.")
    if (expectedSize <= 0) {
      throw SecurityException("The expected APK size is invalid.")
    }
    // Inputs such as "0", "-3" or "12x" all fail here.
    val expectedVersionCodeValue = expectedVersionCode.toLongOrNull()?.takeIf { it > 0 }
      ?: throw SecurityException("The expected APK version is invalid.")
    // The version name must start with a letter or digit and be 1 to 64 characters long.
    if (!expectedVersionName.matches(Regex("^[0-9A-Za-z][0-9A-Za-z._+-]{0,63}$"))) {
      throw SecurityException("The expected APK version name is invalid.")
    }

    val inspection = inspect(fileUri)
    val installedInfo = installedPackageInfo()
    val installedVersionCode = installedInfo.versionCode()

    if (inspection.packageName != EXPECTED_PACKAGE_NAME) {
      throw SecurityException("The downloaded APK package is not RiflePilot.")
    }
    if (inspection.signingCertificateSha256 != EXPECTED_SIGNER_SHA256) {
      throw SecurityException("The downloaded APK signer is not the RiflePilot production signer.")
    }
    // For example, with installed 41 and expected 42, an APK at 42 passes; with installed 42, the
    // same APK fails because reinstalling the same version is rejected.
    if (inspection.versionCode != expectedVersionCodeValue || inspection.versionCode <= installedVersionCode) {
      throw SecurityException("The downloaded APK is not the approved newer version.")
    }
    if (inspection.versionName != expectedVersionName) {
      throw SecurityException("The downloaded APK version name does not match the approved release.")
    }
    if (inspection.sizeBytes != expectedSize) {
      throw SecurityException("The downloaded APK size does not match the approved release.")
    }
    if (inspection.sha256 != normalizedSha256) {
      throw SecurityException("The downloaded APK SHA-256 does not match the approved release.")
    }

    return inspection
  }

  /**
   * canonicalFile resolves ".." and symlinks before the prefix test, so "cache/../../x.apk" is
   * rejected. Appending the separator excludes the root directory itself and sibling directories
   * such as "cache2".
   */
  fun privateApkFile(fileUri: String): File {
    val uri = Uri.parse(fileUri)
    if (uri.scheme != "file") {
      throw SecurityException("Only a RiflePilot-private file URI may be installed.")
    }
    val path = uri.path
    if (path.isNullOrBlank()) {
      throw SecurityException("Only a RiflePilot-private file URI may be installed.")
    }
    val apkFile = File(path).canonicalFile
    val approvedRoots = listOf(context.cacheDir.canonicalFile, context.filesDir.canonicalFile)
    val inPrivateRoot = approvedRoots.any { root ->
      apkFile.path.startsWith(root.path + File.separator)
    }
    if (!inPrivateRoot || !apkFile.isFile || !apkFile.name.endsWith(".apk", ignoreCase = true)) {
      throw SecurityException("The APK is not a RiflePilot-private downloaded file.")
    }
    return apkFile
  }

  private fun ensureRunningPackage() {
    if (context.packageName != EXPECTED_PACKAGE_NAME) {
      throw SecurityException("The updater may run only inside the RiflePilot Android package.")
    }
  }

  @Suppress("DEPRECATION")
  private fun installedPackageInfo(): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
    } else {
      context.packageManager.getPackageInfo(context.packageName, 0)
    }

  @Suppress("DEPRECATION")
  private fun archivePackageInfo(apkFile: File): PackageInfo {
    // The flag must match the field that signerDigests reads: signingInfo on P and later,
    // signatures before P.
    val signatureFlag =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
      } else {
        PackageManager.GET_SIGNATURES
      }
    val archiveInfo =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getPackageArchiveInfo(
          apkFile.absolutePath,
          PackageManager.PackageInfoFlags.of(signatureFlag.toLong())
        )
      } else {
        context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, signatureFlag)
      }
    // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
    return archiveInfo ?: throw SecurityException("Android could not inspect the downloaded APK archive.")
  }

  @Suppress("DEPRECATION")
  private fun signerDigests(archiveInfo: PackageInfo): Set<String> {
    val signatures =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // apkContentsSigners gives the current signers, not the key-rotation history.
        archiveInfo.signingInfo?.apkContentsSigners?.toList().orEmpty()
      } else {
        archiveInfo.signatures?.toList().orEmpty()
      }

    if (signatures.isEmpty()) {
      throw SecurityException("The downloaded APK has no signing certificate.")
    }
    // Each certificate's encoded bytes are hashed with SHA-256 and rendered as lowercase hex, the
    // same form as EXPECTED_SIGNER_SHA256.
    return signatures.map { signature ->
      hexDigest(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
    }.toSet()
  }

  @Suppress("DEPRECATION")
  private fun PackageInfo.versionCode(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      longVersionCode
    } else {
      versionCode.toLong()
    }

  /**
   * The file is hashed in buffer-sized chunks so the whole APK is never held in memory. A read of
   * -1 ends the loop, and a read of 0 adds nothing.
   */
  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { stream ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = stream.read(buffer)
        if (read < 0) {
          break
        }
        if (read > 0) {
          digest.update(buffer, 0, read)
        }
      }
    }
    return hexDigest(digest.digest())
  }

  private fun hexDigest(bytes: ByteArray): String =
    bytes.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }

  /**
   * These constants fix the only accepted package identity and production signer digest that
   * verifyForInstall checks against.
   */
  companion object {
    const val EXPECTED_PACKAGE_NAME = "com.aimlogic.ballistics"
    const val EXPECTED_SIGNER_SHA256 =
      "e6707fbeb5648a9de88335bd1fbbcd4a46e3f5d91ff31f6d05bc46030f92d057"
  }
}
