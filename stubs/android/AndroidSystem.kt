// The Android system's side that Robolectric leaves to its host, for the example and the tests:
// starting and stopping the service that the app asked for, a media key press delivered into the
// session as the system does, an earbud route, a paced microphone, and the main looper's time.
package androidhost

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.KeyEvent
import expo.modules.aimlogicrangemedia.AimlogicRangeMediaService
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class AndroidSystem(private val application: Application) {
    val microphone = PacedMicrophone().also { source ->
        ShadowAudioRecord.setSourceProvider { record -> source.also { it.record = record } }
    }
    private var service: ServiceController<AimlogicRangeMediaService>? = null
    private var startId = 0
    private var sequence = 0

    fun grantMicrophone() = shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** A Bluetooth earbud becomes an audio output, and the registered device callbacks hear of it. */
    fun connectEarbud() {
        val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val earbud = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        shadowOf(audioManager).addOutputDevice(earbud, true)
        idle()
    }

    /** Starts each requested service command, and destroys a service that stopped itself. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: break
            val controller = service
                ?: Robolectric.buildService(AimlogicRangeMediaService::class.java, intent).create()
            service = controller
            controller.get().onStartCommand(intent, 0, ++startId)
            idle()
        }
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
        }
        idle()
    }

    /** One press: ACTION_DOWN then ACTION_UP, each through the session's own binder stub. */
    fun pressMediaKey(keyCode: Int) {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) deliverKey(KeyEvent(down, down, action, keyCode, 0))
    }

    /** One key event, as the system hands it to the running service's media session. */
    fun deliverKey(event: KeyEvent) {
        val session = ReflectionHelpers.getField<Any>(service!!.get(), "session")
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)
        ReflectionHelpers.callInstanceMethod<Any>(
            ReflectionHelpers.getField<Any>(session, "mCbStub"), "onMediaButton",
            ClassParameter.from(String::class.java, "com.android.bluetooth"),
            ClassParameter.from(Int::class.javaPrimitiveType, Process.myPid()),
            ClassParameter.from(Int::class.javaPrimitiveType, Process.SYSTEM_UID),
            ClassParameter.from(Intent::class.java, intent),
            ClassParameter.from(Int::class.javaPrimitiveType, ++sequence),
            ClassParameter.from(android.os.ResultReceiver::class.java, null),
        )
        idle()
    }

    /** Runs what the main looper has due within the next [millis] of its clock. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Idles the main looper until [done] holds, while other threads work; false after ten seconds. */
    fun awaitUntil(done: () -> Boolean): Boolean {
        repeat(1000) {
            idle(10)
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }
}

/**
 * A microphone that gives only the PCM it is fed, at 32,000 bytes a second (16 kHz, 16-bit mono) as
 * a real one does, a 440 Hz tone. While nothing is fed it waits, and it ends when the recording stops.
 */
class PacedMicrophone : ShadowAudioRecord.AudioRecordSource {
    @Volatile var record: AudioRecord? = null
    private val allowance = AtomicLong(0)
    @Volatile private var waiting = false
    private var sample = 0L

    /** Feeds [bytes] of PCM and returns once the recorder has taken all of it and asks for more. */
    fun feed(bytes: Long) {
        allowance.addAndGet(bytes)
        while (allowance.get() > 0 || !waiting) Thread.sleep(5)
    }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        while (true) {
            val available = allowance.get()
            if (available > 0) {
                val count = min(sizeInBytes.toLong(), available).toInt() and 1.inv()
                for (index in 0 until count / 2) {
                    val value = (sin(2 * PI * 440 * sample++ / 16_000) * 8_000).toInt()
                    audioData[offsetInBytes + 2 * index] = value.toByte()
                    audioData[offsetInBytes + 2 * index + 1] = (value shr 8).toByte()
                }
                Thread.sleep(count / 32L)
                waiting = false
                allowance.addAndGet(-count.toLong())
                return count
            }
            waiting = true
            if (record?.recordingState != AudioRecord.RECORDSTATE_RECORDING) return 0
            Thread.sleep(5)
        }
    }
}
