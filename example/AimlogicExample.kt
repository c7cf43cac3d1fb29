// The example: Robolectric is the Android host, ModuleHost does the Expo host's part and
// AndroidSystem the system's. It calls the modules' functions by name as JS would and prints each
// result and each event sent. Run it with README's example command.
package example

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.view.KeyEvent
import androidhost.AndroidSystem
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.sqlite.NativeDatabase
import expo.modules.sqlite.RiflePilotSQLiteTrace
import java.io.File
import java.io.RandomAccessFile
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AimlogicExample {
    private val application = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = ModuleHost(File("expo-module.config.json"), AppContext(application, activity))
    private val system = AndroidSystem(application)
    private var printedEvents = 0

    private fun call(module: String, function: String, vararg args: Any?): Any? {
        val result = runCatching { host.call(module, function, *args) }
        println("$module.$function(${args.joinToString { "\"$it\"" }}) -> " +
            result.fold({ "$it" }, { "${it::class.java.simpleName}: ${it.message}" }))
        printEvents()
        return result.getOrNull()
    }

    private fun printEvents() {
        host.events.drop(printedEvents).forEach { (module, name, body) -> println("  event $module.$name $body") }
        printedEvents = host.events.size
    }

    @Test
    fun run() {
        updater()
        rangeMedia()
        sqliteTrace()
    }

    private fun updater() {
        println("== AimlogicUpdater")
        call("AimlogicUpdater", "getInstalledAppInfo")
        call("AimlogicUpdater", "canRequestPackageInstalls")
        call("AimlogicUpdater", "openUnknownAppSettings")
        println("  started: ${shadowOf(application).nextStartedActivity.let { "${it.action} ${it.data}" }}")
        val apk = File(application.filesDir, "updates/update.apk")
        File("target/update.apk").copyTo(apk, overwrite = true)
        @Suppress("UNCHECKED_CAST")
        val inspection = call("AimlogicUpdater", "inspectApk", Uri.fromFile(apk).toString()) as Map<String, Any>
        call(
            "AimlogicUpdater", "installVerifiedApk", inspection["fileUri"], inspection["sha256"],
            "${inspection["sizeBytes"]}", "${inspection["versionCode"]}", inspection["versionName"],
        )
        val attachment = File(application.filesDir, "attachment.txt").apply { writeText("shot log") }
        repeat(2) {
            call(
                "AimlogicUpdater", "deleteAppPrivateFile", Uri.fromFile(attachment).toString(),
                Uri.fromFile(application.filesDir).toString(),
            )
        }
    }

    private fun rangeMedia() {
        println("== AimlogicRangeMedia")
        system.grantMicrophone()
        system.connectEarbud()
        call("AimlogicRangeMedia", "configureCapture", "account-1", "play_pause")
        call("AimlogicRangeMedia", "arm")
        system.runServices()
        printEvents()
        host.activityEntersForeground()
        printEvents()
        println("-- earbud press: READY beep, then listening")
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        system.idle(160)
        printEvents()
        println("-- the microphone hears about a second of speech")
        system.microphone.feed(32_000)
        system.idle(1_000)
        println("-- earbud press again: finalize, double stop beep, job queued")
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        system.awaitUntil { host.events.any { it.second == "onCaptureJob" } }
        printEvents()
        @Suppress("UNCHECKED_CAST")
        val jobs = call("AimlogicRangeMedia", "listPendingCaptureJobs") as List<Map<String, Any?>>
        val wav = File(Uri.parse(jobs.single()["audioUri"] as String).path!!)
        val dataLength = RandomAccessFile(wav, "r").use { it.seek(40); Integer.reverseBytes(it.readInt()) }
        println("  WAV data length $dataLength bytes; PCM fed after the READY beep: 32000 bytes")
        call("AimlogicRangeMedia", "acknowledgeCaptureJob", jobs.single()["jobId"])
        call("AimlogicRangeMedia", "listPendingCaptureJobs")
        call("AimlogicRangeMedia", "configureCapture", "account-1", "volume_up")
        call("AimlogicRangeMedia", "disarm")
        system.runServices()
        printEvents()
        call("AimlogicRangeMedia", "getState")
    }

    private fun sqliteTrace() {
        println("== RiflePilotSQLiteTrace")
        val database = NativeDatabase(SQLiteDatabase.create(null))
        val attempt = RiflePilotSQLiteTrace.begin(database, "open")
        RiflePilotSQLiteTrace.emit(database, "open", "ready", attempt)
        RiflePilotSQLiteTrace.failure(
            database, "exec", attempt, IllegalStateException("statement failed", SQLiteException("no such table: shots")),
        )
        ShadowLog.getLogsForTag("RP_SQLITE").forEach { println("  RP_SQLITE ${it.msg}") }
    }
}
