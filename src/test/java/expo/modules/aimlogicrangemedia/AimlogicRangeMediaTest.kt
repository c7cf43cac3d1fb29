package expo.modules.aimlogicrangemedia

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import androidhost.AndroidSystem
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowToneGenerator

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class AimlogicRangeMediaTest {
    private val application = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = ModuleHost(File("expo-module.config.json"), AppContext(application, activity))
    private val system = AndroidSystem(application)
    private val scopeHash = RangeCaptureSecurity.hashAccountScope("account-1")

    @Before
    fun grantMicrophone() = system.grantMicrophone()

    @After
    fun stopService() {
        call("disarm")
        system.runServices()
    }

    private fun call(function: String, vararg args: Any?) = host.call("AimlogicRangeMedia", function, *args)

    private fun state() = call("getState") as Map<String, Any?>

    private fun events(name: String) = host.events.filter { it.second == name }.map { it.third!! }

    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() }

    private fun armConfigured(earbud: Boolean = true) {
        if (earbud) system.connectEarbud()
        call("configureCapture", "account-1", "play_pause")
        call("arm")
        system.runServices()
    }

    /** A job already in the queue, as a confirmed earlier capture leaves it. */
    private fun queuedJob(): String {
        val jobId = UUID.randomUUID().toString()
        val audio = RangeCaptureQueue.audioFile(application, scopeHash, jobId).apply { writeBytes(ByteArray(3_244)) }
        RangeCaptureQueue.promoteAfterStopCue(
            application,
            RangeCaptureQueue.stageAwaitingStopCue(application, scopeHash, jobId, audio, 1L, 600L, 3_200L)
        )
        return jobId
    }

    private fun wavFiles() =
        File(application.filesDir, "aimlogic-range-voice-v1/$scopeHash").listFiles { file -> file.name.endsWith(".wav") }
            .orEmpty().toList()

    @Test
    fun armShowsTheServiceArmedAndReady() {
        armConfigured()
        val state = state()
        assertEquals(true, state["armed"])
        assertEquals("READY", state["rangeServiceState"])
        assertEquals("READY", state["capturePhase"])
        assertEquals(true, state["notificationVisible"])
        assertEquals("bluetooth_a2dp", state["audioRoute"])
    }

    @Test
    fun armWithNoVisibleActivityNeedsAttentionAndStartsNoService() {
        host.appContext.currentActivity = null
        val state = call("arm") as Map<String, Any?>
        assertEquals("NEEDS_ATTENTION", state["rangeServiceState"])
        assertNull(shadowOf(application).nextStartedService)
    }

    @Test
    fun configureCaptureShowsItConfigured() {
        system.connectEarbud()
        call("arm")
        system.runServices()
        assertEquals("NEEDS_ATTENTION", state()["capturePhase"])
        call("configureCapture", "account-1", "headsethook")
        val state = state()
        assertEquals(true, state["captureConfigured"])
        assertEquals("HEADSETHOOK", state["configuredAction"])
        assertEquals(scopeHash, state["accountScopeHash"])
        assertEquals("READY", state["capturePhase"])
    }

    @Test
    fun unsupportedActionOrEmptyScopeNeedsAttention() {
        armConfigured()
        for ((scope, action, message) in listOf(
            Triple("account-1", "volume_up", "Unsupported learned earbud action: volume_up"),
            Triple("  ", "play_pause", "An authenticated account scope is required.")
        )) {
            val state = call("configureCapture", scope, action) as Map<String, Any?>
            assertEquals("NEEDS_ATTENTION", state["capturePhase"])
            assertEquals(message, state["captureLastError"])
        }
    }

    @Test
    fun earbudCaptureQueuesOneJobHoldingThePcmFedAfterTheReadyBeep() {
        armConfigured()
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP), tones())
        system.idle(160)
        system.microphone.feed(32_000)
        system.idle(1_000)
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(system.awaitUntil { events("onCaptureJob").isNotEmpty() })

        val job = (call("listPendingCaptureJobs") as List<Map<String, Any?>>).single()
        assertEquals(events("onCaptureJob").single()["jobId"], job["jobId"])
        val wav = File(Uri.parse(job["audioUri"] as String).path!!).readBytes()
        assertEquals(44 + 32_000, wav.size)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(32_000, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        assertEquals(List(3) { ToneGenerator.TONE_PROP_BEEP }, tones())
        assertEquals(listOf("PLAY_PAUSE", "PLAY_PAUSE"), events("onMediaButton").map { it["action"] })
        assertEquals("READY", events("onCaptureState").last()["capturePhase"])
        assertEquals(1, events("onSessionState").last()["pendingCaptureJobCount"])
    }

    @Test
    fun recordingShorterThanTheMinimumIsDeletedAndNeedsAttention() {
        armConfigured()
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // Past the duplicate window on the looper's clock, though hardly any real time passes.
        system.idle(300)
        assertEquals("LISTENING", state()["capturePhase"])
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(system.awaitUntil { state()["capturePhase"] == "NEEDS_ATTENTION" })
        assertTrue((state()["captureLastError"] as String).startsWith("No usable speech recording"))
        assertEquals(emptyList<File>(), wavFiles())
        assertEquals(emptyList<Any>(), call("listPendingCaptureJobs"))
    }

    @Test
    fun armOrConfigureAgainWhileListeningKeepsTheCaptureUnlessTheScopeChanges() {
        armConfigured()
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        system.idle(300)
        call("arm")
        system.runServices()
        call("configureCapture", "account-1", "play_pause")
        assertEquals("LISTENING", state()["capturePhase"])
        assertEquals(1, wavFiles().size)

        call("configureCapture", "account-1", "volume_up")
        assertEquals("NEEDS_ATTENTION", state()["capturePhase"])
        assertEquals(emptyList<File>(), wavFiles())

        call("arm")
        system.runServices()
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        system.idle(300)
        call("configureCapture", "account-2", "play_pause")
        assertEquals("READY", state()["capturePhase"])
        assertEquals(emptyList<File>(), wavFiles())
    }

    @Test
    fun audioKeptByAFailedStopCueIsQueuedByTheNextLearnedPressAfterARestart() {
        call("configureCapture", "account-1", "play_pause")
        val jobId = UUID.randomUUID().toString()
        val audio = RangeCaptureQueue.audioFile(application, scopeHash, jobId).apply { writeBytes(ByteArray(3_244)) }
        RangeCaptureQueue.stageAwaitingStopCue(application, scopeHash, jobId, audio, 1L, 600L, 3_200L)
        system.connectEarbud()
        call("arm")
        system.runServices()
        assertEquals("STOP_CUE_FAILED_RETRY", state()["capturePhase"])

        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        system.idle(150)
        assertEquals(jobId, events("onCaptureJob").single()["jobId"])
        assertEquals("READY", state()["capturePhase"])
    }

    @Test
    fun keyOtherThanTheLearnedOneIsNotHandled() {
        armConfigured()
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals("NEXT", events("onMediaButton").single()["action"])
        assertEquals("key_ignored", events("onMediaDiagnostic").last()["reason"])
        assertEquals("READY", state()["capturePhase"])
        assertEquals(emptyList<Int>(), tones())
    }

    @Test
    fun pressWhenNotArmedOrWithNoEarbudRouteGivesTheErrorCueAndChangesNothing() {
        call("configureCapture", "account-1", "play_pause")
        val unarmed = RangeCaptureCoordinator(application, {}, {})
        assertTrue(unarmed.handleButton(mapOf("action" to "PLAY_PAUSE")))
        assertEquals("IDLE", unarmed.state()["capturePhase"])
        unarmed.release()

        armConfigured(earbud = false)
        assertEquals("WAITING_FOR_EARBUD", state()["capturePhase"])
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals("WAITING_FOR_EARBUD", state()["capturePhase"])
        assertEquals(List(2) { ToneGenerator.TONE_PROP_NACK }, tones())
        assertEquals(emptyList<File>(), wavFiles())
    }

    @Test
    fun duplicatePressIsCountedAndNotHandedOn() {
        armConfigured()
        val down = SystemClock.uptimeMillis()
        val press = KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0)
        system.deliverKey(press)
        system.deliverKey(press)
        val state = state()
        assertEquals(1, state["duplicateEventCount"])
        assertEquals(1, state["acceptedEventCount"])
        assertEquals(1, events("onMediaButton").size)
        assertEquals("PREPARING", state["capturePhase"])
    }

    @Test
    fun refreshRereadsTheEarbudRoute() {
        armConfigured(earbud = false)
        val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val earbud = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        shadowOf(audioManager).addOutputDevice(earbud, false)
        val state = call("refresh") as Map<String, Any?>
        assertEquals("READY", state["capturePhase"])
        assertEquals("wired_headset", state["audioRoute"])
    }

    @Test
    fun acknowledgeCaptureJobEmptiesThePendingList() {
        call("configureCapture", "account-1", "play_pause")
        val jobId = queuedJob()
        assertEquals(listOf(jobId), (call("listPendingCaptureJobs") as List<Map<String, Any?>>).map { it["jobId"] })
        assertEquals(true, call("acknowledgeCaptureJob", jobId))
        assertEquals(emptyList<Any>(), call("listPendingCaptureJobs"))
    }

    @Test
    fun reportCaptureJobFailurePutsTheCaptureIntoNeedsAttention() {
        armConfigured()
        val jobId = queuedJob()
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(true, call("reportCaptureJobFailure", jobId, "Upload refused: 413"))
        val state = state()
        assertEquals("NEEDS_ATTENTION", state["capturePhase"])
        // The recording in progress is cancelled; the queued job's audio stays.
        assertEquals(1, wavFiles().size)
        assertEquals("Upload refused: 413", state["captureLastError"])
        assertEquals(ToneGenerator.TONE_PROP_NACK, tones().last())
    }

    @Test
    fun disarmLeavesDisarmed() {
        armConfigured()
        call("disarm")
        system.runServices()
        val state = state()
        assertEquals("DISARMED", state["rangeServiceState"])
        assertEquals(false, state["armed"])
        assertEquals(false, state["sessionActive"])
    }

    @Test
    fun clearCaptureConfigurationForgetsTheLearnedButton() {
        armConfigured()
        val state = call("clearCaptureConfiguration") as Map<String, Any?>
        assertEquals(false, state["captureConfigured"])
        assertEquals("NEEDS_ATTENTION", state["capturePhase"])
        assertNull(RangeCaptureConfigurationStore.load(application))
    }

    @Test
    fun activityLifecycleHooks() {
        armConfigured()
        host.activityEntersForeground()
        assertNotNull(activity.mediaController)
        assertEquals(true, state()["activityControllerAttached"])

        val published = events("onSessionState").size
        host.activityEntersBackground()
        assertEquals(published + 1, events("onSessionState").size)

        host.activityDestroys()
        assertEquals(false, events("onSessionState").last()["activityAvailable"])

        host.destroy()
        val sent = host.events.size
        system.pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(sent, host.events.size)
    }
}
