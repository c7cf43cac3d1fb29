/*
 * Exposes an Expo module whose async functions report installed-app info, inspect an APK, check or
 * open the unknown-sources setting, delete one file under the app's files or cache directory, and
 * hand a verified APK to the system installer. Each call builds a fresh AimlogicApkVerifier from
 * the application context, so calls share no state of their own. Installation runs
 * verifyForInstall, then the permission check, and only then exposes the APK through a
 * FileProvider URI.
 */
package expo.modules.aimlogicupdater

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import androidx.core.content.FileProvider
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

class AimlogicUpdaterModule : Module() {
  /**
   * Throws when no React context is attached, so every function fails fast instead of working with
   * a null context.
   */
  private fun context(): Context =
    appContext.reactContext?.applicationContext
      ?: throw IllegalStateException("RiflePilot updater requires an active Android application context.")

  private fun verifier(): AimlogicApkVerifier = AimlogicApkVerifier(context())

  private fun fileFromExactFileUri(value: String, label: String): File {
    val uri = Uri.parse(value)
    require(uri.scheme.equals("file", ignoreCase = true) && uri.authority.isNullOrEmpty()) {
      "$label must be an absolute file:// URI."
    }
    require(uri.query == null && uri.fragment == null && !uri.path.isNullOrBlank()) {
      "$label must not contain a query, fragment or empty path."
    }
    require(uri.pathSegments.none { it == "." || it == ".." }) {
      "$label must not contain traversal segments."
    }
    // The non-null assertion holds because the previous require rejected a null or blank path.
    return File(uri.path!!)
  }

  /**
   * lstat does not follow links, so a dangling link counts as present; only ENOENT means missing,
   * and any other errno propagates.
   */
  private fun isMissing(path: String): Boolean {
    return try {
      Os.lstat(path)
      false
    } catch (error: ErrnoException) {
      if (error.errno == OsConstants.ENOENT) true else throw error
    }
  }

  private fun deleteAppPrivateFile(fileUri: String, expectedRootUri: String): Map<String, Any> {
    val context = context()
    // Canonical forms are compared, so the supplied root must equal filesDir or cacheDir after
    // links are resolved.
    val roots = listOf(context.filesDir, context.cacheDir).map { it.canonicalFile }
    val expectedRoot = fileFromExactFileUri(expectedRootUri, "Private root").canonicalFile
    val root = roots.firstOrNull { it.path == expectedRoot.path }
      ?: throw IllegalArgumentException("The supplied cleanup root is not a RiflePilot private directory.")
    val file = fileFromExactFileUri(fileUri, "Attachment")
    val canonicalFile = file.canonicalFile
    // The appended separator stops "/files2/x" from matching root "/files", and the root itself is
    // excluded.
    require(canonicalFile.path.startsWith(root.path.trimEnd(File.separatorChar) + File.separator) && canonicalFile.path != root.path) {
      "The attachment resolves outside the validated app-private root."
    }
    // A file already gone is reported as "missing" rather than an error, so a repeated cleanup
    // call still succeeds.
    if (isMissing(file.absolutePath)) return mapOf("status" to "missing", "fileUri" to fileUri)

    // Walk the lexical parents up to the root, rejecting any symbolic link on the way.
    var current: File? = file.absoluteFile
    // The walk starts at the file itself, so a link whose target lies inside the root still fails
    // here even though its canonical path passed.
    while (current != null && current.path != root.path) {
      require(!OsConstants.S_ISLNK(Os.lstat(current.path).st_mode)) {
        "Symbolic links are never eligible for RiflePilot attachment cleanup."
      }
      current = current.parentFile
    }
    // If the lexical path never meets the root, parentFile runs out to null and this require
    // fails.
    require(current?.path == root.path) {
      "The attachment's lexical parents do not reach the validated private root."
    }
    val status = Os.lstat(file.absolutePath)
    require(OsConstants.S_ISREG(status.st_mode)) {
      "Only a regular attachment file may be deleted; directories are never removed."
    }
    // Deletion is confirmed with a second lstat, since a true result alone is not trusted to mean
    // the entry is gone.
    check(file.delete()) { "Android could not delete the validated attachment file." }
    check(isMissing(file.absolutePath)) { "The attachment still exists after Android reported deletion." }
    return mapOf("status" to "deleted", "fileUri" to fileUri)
  }

  override fun definition() = ModuleDefinition {
    Name("AimlogicUpdater")

    AsyncFunction("getInstalledAppInfo") {
      verifier().installedAppInfo()
    }

    AsyncFunction("inspectApk") { fileUri: String ->
      verifier().inspect(fileUri).asMap()
    }

    AsyncFunction("canRequestPackageInstalls") {
      verifier().canRequestPackageInstalls()
    }

    AsyncFunction("openUnknownAppSettings") {
      val context = context()
      // The per-app unknown-sources screen exists from API 26; on older versions nothing opens,
      // yet true is still returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val intent = Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
      }
      true
    }

    AsyncFunction("deleteAppPrivateFile") { fileUri: String, expectedRootUri: String ->
      deleteAppPrivateFile(fileUri, expectedRootUri)
    }

    AsyncFunction(
      "installVerifiedApk"
    ) { fileUri: String, expectedSha256: String, expectedSizeBytes: String,
      expectedVersionCode: String, expectedVersionName: String ->
      val context = context()
      val verifier = verifier()
      val inspection = verifier.verifyForInstall(
        fileUri,
        expectedSha256,
        expectedSizeBytes,
        expectedVersionCode,
        expectedVersionName
      )
      // Verification runs first, so the caller gets the inspection even when permission is missing
      // and can retry after granting it.
      if (!verifier.canRequestPackageInstalls()) {
        return@AsyncFunction mapOf(
          "status" to "permission_required",
          "inspection" to inspection.asMap()
        )
      }
      val apkFile = verifier.privateApkFile(inspection.fileUri)
      // The authority must match a declared FileProvider; getUriForFile throws if the file lies
      // outside that provider's configured paths.
      val apkUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.aimlogicupdater",
        apkFile
      )
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(
          apkUri,
          "application/vnd.android.package-archive"
        )
        // ClipData with the read-grant flag passes read access for the content URI to the
        // installer activity.
        clipData = ClipData.newRawUri("RiflePilot update", apkUri)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      // Checked before startActivity so a missing installer surfaces as this explicit error rather
      // than ActivityNotFoundException.
      if (intent.resolveActivity(context.packageManager) == null) {
        throw IllegalStateException("Android has no APK package installer available.")
      }
      context.startActivity(intent)
      mapOf("status" to "installer_opened", "inspection" to inspection.asMap())
    }
  }
}
