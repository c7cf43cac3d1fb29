/*
 * Robolectric tests that drive the AimlogicUpdater module by function name, with JS-style
 * arguments, through the ModuleHost. An APK and keystore prepared under target/ stand in for a
 * downloaded update. The tests cover reading installed and APK metadata, refusing installation at
 * the production signer check, the unknown-sources permission and settings screen, and app-private
 * file deletion. Most tests compare the exact message of each refusal, so wording changes in the
 * module break them.
 */
package expo.modules.aimlogicupdater

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AimlogicUpdaterTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The host is built from expo-module.config.json and an AppContext that wraps the test
     * application; call forwards to it by module name.
     */
    private val host = ModuleHost(File("expo-module.config.json"), AppContext(application))
    private val filesDir = application.filesDir

    private fun call(function: String, vararg args: Any?) = host.call("AimlogicUpdater", function, *args)

    private fun uri(file: File) = Uri.fromFile(file).toString()

    /**
     * Lowercase hex, 64 characters, in the same form as the hashes the module reports and expects.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The update APK that the build signed with a key of its own, downloaded into [name]. */
    private fun downloadedApk(name: String = "update.apk") =
        File(filesDir, name).also { File("target/update.apk").copyTo(it, overwrite = true) }

    /**
     * Any exception type passes; only its message is returned for comparison.
     */
    private fun refusal(block: () -> Any?): String? = assertThrows(Exception::class.java) { block() }.message

    @Test
    fun getInstalledAppInfoReportsTheManifestPackage() {
        val info = call("getInstalledAppInfo") as Map<*, *>
        assertEquals(AimlogicApkVerifier.EXPECTED_PACKAGE_NAME, info["packageName"])
        assertEquals("1.0.0", info["versionName"])
        assertEquals(1L, info["versionCode"])
    }

    @Test
    fun inspectApkReadsPackageVersionSizeHashAndSigner() {
        val apk = downloadedApk()
        // Loads the keystore that signed the test APK. The expected signer digest is the SHA-256
        // of the certificate under alias "update".
        val keyStore = KeyStore.getInstance("PKCS12")
        File("target/update.keystore").inputStream().use { keyStore.load(it, "android".toCharArray()) }
        // fileUri is expected in canonical form, and the sizes and version code are compared as
        // Long values.
        val expected = mapOf(
            "fileUri" to uri(apk.canonicalFile),
            "packageName" to AimlogicApkVerifier.EXPECTED_PACKAGE_NAME,
            "versionName" to "1.0.0",
            "versionCode" to 1L,
            "sizeBytes" to apk.length(),
            "sha256" to sha256(apk.readBytes()),
            "signingCertificateSha256" to sha256(keyStore.getCertificate("update").encoded),
        )
        assertEquals(expected, call("inspectApk", uri(apk)))
    }

    @Test
    fun installVerifiedApkIsRefusedAtTheProductionSignerCheck() {
        val apk = downloadedApk()
        // Install permission is granted, and the hash and size arguments match the file. The
        // refusal must therefore come from the signer check. Arguments are URI, SHA-256, size,
        // version code and version name, all as strings.
        shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(
            "The downloaded APK signer is not the RiflePilot production signer.",
            refusal { call("installVerifiedApk", uri(apk), sha256(apk.readBytes()), "${apk.length()}", "2", "1.0.1") },
        )
        // A refused install must not start any activity.
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun canRequestPackageInstallsBothWays() {
        for (allowed in listOf(false, true)) {
            shadowOf(application.packageManager).setCanRequestPackageInstalls(allowed)
            assertEquals(allowed, call("canRequestPackageInstalls"))
        }
    }

    @Test
    fun openUnknownAppSettingsStartsTheSettingsIntentForThePackage() {
        assertEquals(true, call("openUnknownAppSettings"))
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:${AimlogicApkVerifier.EXPECTED_PACKAGE_NAME}", intent.dataString)
        // The intent is started from the application context rather than an activity, so the test
        // requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun deleteAppPrivateFileDeletesThenReportsMissing() {
        val attachment = File(filesDir, "shots/attachment.txt").apply { parentFile!!.mkdirs(); writeText("log") }
        // The second call on the now-absent file reports "missing" instead of throwing.
        for (status in listOf("deleted", "missing")) {
            assertEquals(status, (call("deleteAppPrivateFile", uri(attachment), uri(filesDir)) as Map<*, *>)["status"])
        }
        assertFalse(attachment.exists())
    }

    @Test
    fun malformedExpectationsAreRefusedBeforeTheApkIsOpened() {
        // A baseline that passes validation. absent.apk does not exist, so each refusal below must
        // come from argument checks made before the file is opened. Each triple replaces one
        // argument by index: a 63-character hash, size "0", a non-numeric version code, and a
        // version name with a leading minus.
        val valid = listOf(uri(File(filesDir, "absent.apk")), "a".repeat(64), "100", "2", "1.0.1")
        for ((index, value, message) in listOf(
            Triple(1, "a".repeat(63), "The expected APK SHA-256 is invalid."),
            Triple(2, "0", "The expected APK size is invalid."),
            Triple(3, "two", "The expected APK version is invalid."),
            Triple(4, "-1.0", "The expected APK version name is invalid."),
        )) {
            val args = valid.toMutableList().apply { set(index, value) }
            assertEquals(message, refusal { call("installVerifiedApk", *args.toTypedArray()) })
        }
    }

    @Test
    fun apkOutsideThePrivateRootsOrNotNamedApkIsRefused() {
        // One copy of the real APK lies outside app-private storage. Another lies inside filesDir
        // but is named .zip. Both get the same refusal, so location and the .apk name are both
        // checked.
        val outside = File.createTempFile("update", ".apk").also { File("target/update.apk").copyTo(it, overwrite = true) }
        for (file in listOf(outside, downloadedApk("update.zip"))) {
            assertEquals("The APK is not a RiflePilot-private downloaded file.", refusal { call("inspectApk", uri(file)) })
        }
        outside.delete()
    }

    @Test
    fun deleteAppPrivateFileRefusesUnsafeTargets() {
        val folder = File(filesDir, "shots").apply { mkdirs() }
        val target = File(folder, "attachment.txt").apply { writeText("log") }
        // "link" points at the shots folder, so a path through it reaches the real target only by
        // following a symbolic link.
        Files.createSymbolicLink(File(filesDir, "link").toPath(), folder.toPath())
        val outside = File.createTempFile("attachment", ".txt")
        val root = uri(filesDir)
        // The cases are, in order: a subfolder given as root, a query string, a ".." segment, a
        // file outside the root, a path through the link, and a directory as target.
        for ((fileUri, rootUri, message) in listOf(
            Triple(uri(target), uri(folder), "The supplied cleanup root is not a RiflePilot private directory."),
            Triple("${uri(target)}?x=1", root, "Attachment must not contain a query, fragment or empty path."),
            Triple("file://${folder.path}/../shots/attachment.txt", root, "Attachment must not contain traversal segments."),
            Triple(uri(outside), root, "The attachment resolves outside the validated app-private root."),
            Triple(uri(File(filesDir, "link/attachment.txt")), root, "Symbolic links are never eligible for RiflePilot attachment cleanup."),
            Triple(uri(folder), root, "Only a regular attachment file may be deleted; directories are never removed."),
        )) {
            assertEquals(message, refusal { call("deleteAppPrivateFile", fileUri, rootUri) })
        }
        // After all the refusals the target still exists. The temp file outside the root is
        // removed here.
        assertTrue(target.exists() && outside.delete())
    }
}
