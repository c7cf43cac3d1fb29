/*
 * Runs one earbud-button-triggered microphone capture at a time for the configured account scope.
 * A matching press starts recording after a ready beep, and a second press stops it. A double stop
 * beep must then play before the audio is promoted to the job queue. Public methods and
 * main-thread handler callbacks change shared state under one lock, while a single background
 * thread reads PCM into a WAV file and then finalizes it. Every change is published through
 * onState, and a promoted job goes to onJob. Companion functions read and write the persisted
 * configuration and queue without a live instance.
 */
package expo.modules.aimlogicrangemedia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Both callbacks are invoked while lock is held, either inside a public call or inside a
 * main-looper handler callback. onState receives the same map that stateLocked builds.
 */
class RangeCaptureCoordinator(
    private val context: Context,
    private val onState: (Map<String, Any?>) -> Unit,
    private val onJob: (Map<String, Any?>) -> Unit
) {
    /**
     * A capture moves through PREPARING, LISTENING, STOPPING_CAPTURE, STOP_CUE_CONFIRMING and then
     * SENDING. SENDING lasts only while onJob runs, because reconcileIdlePhaseLocked replaces it
     * in the same locked block.
     */
    private enum class Phase {
        IDLE,
        READY,
        PREPARING,
        LISTENING,
        STOPPING_CAPTURE,
        STOP_CUE_CONFIRMING,
        STOP_CUE_FAILED_RETRY,
        SENDING,
        WAITING_FOR_EARBUD,
        OWNERSHIP_LOST_RECOVERING,
        NEEDS_ATTENTION
    }

    /**
     * Delayed cue steps and results from the capture thread are posted here, so they run on the
     * main thread and take lock themselves.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * A single worker runs capturePcm and then finalizeStoppedCaptureBeforeCue in submission
     * order. Finalizing therefore starts only after the read loop has exited and closed the file,
     * so pcmBytes is final by then.
     */
    private val captureExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "aimlogic-range-capture").apply { isDaemon = true }
    }
    /**
     * Counts the PCM bytes written after the header for the current capture; it is reset when a
     * capture starts and read once by finalize.
     */
    private val pcmBytes = AtomicLong(0L)

    /**
     * Read by the capture thread without the lock; release sets it so the read loop exits at its
     * next check.
     */
    @Volatile
    private var shuttingDown = false

    /**
     * The capture thread drops every read while this is false, so audio before the ready cue has
     * finished or after the stop press is never written.
     */
    @Volatile
    private var retainAudio = false

    /**
     * This field and the ones below it are only touched while holding lock.
     */
    private var phase = Phase.IDLE
    private var accountScopeHash: String? = null
    private var configuredAction: String? = null
    private var desiredArmed = false
    private var infrastructureReady = false
    private var externalRouteAvailable = false
    private var lastError: String? = null
    /**
     * Set only after startRecording is confirmed; the capture thread releases the recorder when
     * its loop ends.
     */
    private var recorder: AudioRecord? = null
    private var captureFile: File? = null
    private var captureJobId: String? = null
    private var retainedAudioStartedAt: Long? = null
    private var stopRequestedAt: Long? = null
    private var toneGenerator: ToneGenerator? = null
    /**
     * A finalized recording staged in the queue and still waiting for its double stop cue. While
     * it is non-null, reconcileIdlePhaseLocked chooses STOP_CUE_FAILED_RETRY.
     */
    private var stoppedCapture: StoppedRangeCapture? = null

    /**
     * Restores the persisted scope, action and any staged recording. Phase stays IDLE until a
     * later call reconciles it, for example setDesiredArmed(true), which yields
     * STOP_CUE_FAILED_RETRY when a recording was recovered.
     */
    init {
        val configuration = RangeCaptureConfigurationStore.load(context)
        accountScopeHash = configuration?.accountScopeHash
        configuredAction = configuration?.buttonAction
        stoppedCapture = configuration?.let {
            RangeCaptureQueue.recoverAwaitingStopCue(context, it.accountScopeHash)
        }
    }

    /**
     * Validation and persistence happen before the lock is taken. An invalid action or a blank
     * scope returns a NEEDS_ATTENTION state instead of throwing.
     */
    fun configure(accountScopeId: String, buttonAction: String): Map<String, Any?> {
        val normalized = try {
            persistConfiguration(context, accountScopeId, buttonAction)
        } catch (error: IllegalArgumentException) {
            return needsAttention(error.message ?: "Capture configuration is invalid.")
        }
        return synchronized(lock) {
            // A recording in progress belongs to its scope, so a new scope cancels it.
            if (normalized.first != accountScopeHash) cancelRecordingLocked("capture_configuration_changed")
            accountScopeHash = normalized.first
            configuredAction = normalized.second
            // Reloading for the new scope replaces any staged recording held in memory from the
            // previous scope.
            stoppedCapture = RangeCaptureQueue.recoverAwaitingStopCue(
                context, normalized.first
            )
            lastError = null
            // A capture that is still recording or finalizing keeps its phase.
            if (phase !in setOf(Phase.PREPARING, Phase.LISTENING, Phase.STOPPING_CAPTURE)) {
                reconcileIdlePhaseLocked()
            }
            stateLocked().also(onState)
        }
    }

    /**
     * Unlike configure, this cancels a capture in any phase. If still armed, reconcile then lands
     * on NEEDS_ATTENTION because the scope is now null, even if a staged recording exists.
     */
    fun clearConfiguration(): Map<String, Any?> = synchronized(lock) {
        cancelCaptureLocked("capture_configuration_cleared")
        accountScopeHash = null
        configuredAction = null
        clearPersistedConfiguration(context)
        reconcileIdlePhaseLocked()
        stateLocked().also(onState)
    }

    /**
     * Disarming cancels even a capture that is STOPPING_CAPTURE, without recording a lastError. An
     * already staged recording is kept for later.
     */
    fun setDesiredArmed(armed: Boolean) = synchronized(lock) {
        desiredArmed = armed
        if (!armed) {
            cancelCaptureLocked("range_mode_disarmed")
        } else if (phase !in setOf(Phase.PREPARING, Phase.LISTENING, Phase.STOPPING_CAPTURE)) {
            // Arming again leaves a capture that is still recording or finalizing as it is.
            reconcileIdlePhaseLocked()
        }
        onState(stateLocked())
    }

    /**
     * Only reasons starting with permission_ overwrite lastError; other reasons are ignored, and
     * nothing here clears it.
     */
    fun updateInfrastructure(
        ready: Boolean,
        routeAvailable: Boolean,
        reason: String?
    ) = synchronized(lock) {
        infrastructureReady = ready
        externalRouteAvailable = routeAvailable
        reason
            ?.takeIf { it.startsWith("permission_") }
            ?.let { lastError = it }
        // Only IDLE, READY, WAITING_FOR_EARBUD and OWNERSHIP_LOST_RECOVERING are recomputed. For
        // example, losing the route while READY gives WAITING_FOR_EARBUD, but while LISTENING the
        // recording continues.
        if (phase !in setOf(
                Phase.PREPARING,
                Phase.LISTENING,
                Phase.STOPPING_CAPTURE,
                Phase.STOP_CUE_CONFIRMING,
                Phase.STOP_CUE_FAILED_RETRY,
                Phase.SENDING,
                Phase.NEEDS_ATTENTION
            )
        ) {
            reconcileIdlePhaseLocked()
        }
        onState(stateLocked())
    }

    /**
     * Returns false when the event has no action, the action differs from the configured one, or
     * no scope is set, so the caller may handle the event elsewhere. Every other press returns
     * true, even when it changes nothing.
     */
    fun handleButton(event: Map<String, Any?>): Boolean {
        val action = event["action"]?.toString() ?: return false
        synchronized(lock) {
            if (action != configuredAction || accountScopeHash == null) return false
            // The meaning of a press depends on phase: READY starts a capture, LISTENING stops it,
            // and STOP_CUE_FAILED_RETRY replays the stop cue.
            when (phase) {
                Phase.READY -> startCaptureLocked()
                Phase.LISTENING -> stopCaptureBeforeCueLocked()
                Phase.STOP_CUE_FAILED_RETRY -> confirmStopCueLocked()
                Phase.WAITING_FOR_EARBUD,
                Phase.OWNERSHIP_LOST_RECOVERING -> {
                    lastError = "Range Mode still wants to stay armed but media ownership is not ready."
                    playErrorCueLocked()
                    onState(stateLocked())
                }
                Phase.NEEDS_ATTENTION, Phase.IDLE -> {
                    playErrorCueLocked()
                    onState(stateLocked())
                }
                // Presses during transitional phases are swallowed without a cue.
                Phase.PREPARING, Phase.STOPPING_CAPTURE, Phase.STOP_CUE_CONFIRMING, Phase.SENDING -> Unit
            }
        }
        return true
    }

    fun state(): Map<String, Any?> = synchronized(lock) { stateLocked() }

    /**
     * The lock guards only the scope read; the queue itself is read outside it.
     */
    fun pendingJobs(): List<Map<String, Any?>> {
        val scopeHash = synchronized(lock) { accountScopeHash } ?: return emptyList()
        return RangeCaptureQueue.pending(context, scopeHash)
    }

    /**
     * A successful acknowledgement republishes state so pendingCaptureJobCount reflects the
     * change.
     */
    fun acknowledgeJob(jobId: String): Boolean {
        val scopeHash = synchronized(lock) { accountScopeHash } ?: return false
        return RangeCaptureQueue.markAcknowledged(context, scopeHash, jobId).also {
            if (it) synchronized(lock) { onState(stateLocked()) }
        }
    }

    /**
     * Only a jobId found among the current scope's pending jobs is accepted; an unknown id returns
     * false and leaves the state untouched.
     */
    fun reportJobFailure(jobId: String, message: String): Boolean {
        val scopeHash = synchronized(lock) { accountScopeHash } ?: return false
        RangeCaptureQueue.pending(context, scopeHash).firstOrNull {
            it["jobId"]?.toString() == jobId
        } ?: return false
        synchronized(lock) {
            cancelRecordingLocked("capture_job_failed")
            // A blank message falls back to the default text, and a longer one is cut to 500
            // characters.
            needsAttentionLocked(
                message.trim().take(500).ifEmpty {
                    "The queued Range Mode command needs attention before it can be acknowledged."
                }
            )
            playErrorCueLocked()
            onState(stateLocked())
        }
        return true
    }

    /**
     * shuttingDown is set first so the read loop stops. The executor is shut down outside the
     * lock, and tasks already submitted still run.
     */
    fun release() {
        synchronized(lock) {
            shuttingDown = true
            desiredArmed = false
            cancelCaptureLocked("service_destroyed")
            runCatching { toneGenerator?.release() }
            toneGenerator = null
            onState(stateLocked())
        }
        captureExecutor.shutdown()
    }

    /**
     * Preconditions are checked in order: armed with infrastructure and route ready, then
     * microphone permission, then a configured scope.
     */
    private fun startCaptureLocked() {
        // Reconciling makes the phase show which precondition is missing, such as
        // WAITING_FOR_EARBUD, before the error cue plays.
        if (!desiredArmed || !infrastructureReady || !externalRouteAvailable) {
            reconcileIdlePhaseLocked()
            playErrorCueLocked()
            onState(stateLocked())
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            needsAttentionLocked(
                "Microphone permission is required before Range Mode is armed from a visible screen."
            )
            playErrorCueLocked()
            onState(stateLocked())
            return
        }
        val scopeHash = accountScopeHash ?: run {
            needsAttentionLocked("Authenticated account capture scope is not configured.")
            playErrorCueLocked()
            onState(stateLocked())
            return
        }

        // PREPARING is published before the slower recorder and file setup.
        phase = Phase.PREPARING
        lastError = null
        retainedAudioStartedAt = null
        stopRequestedAt = null
        retainAudio = false
        pcmBytes.set(0L)
        onState(stateLocked())

        // While these locals are non-null this method still owns the objects, and the catch block
        // releases them.
        var raf: RandomAccessFile? = null
        var file: File? = null
        var audioRecord: AudioRecord? = null
        try {
            val jobId = UUID.randomUUID().toString()
            file = RangeCaptureQueue.audioFile(context, scopeHash, jobId)
            audioRecord = createRecorder()
            selectExternalInput(audioRecord)
            // Reserves 44 zero bytes so PCM starts at offset 44; writeWaveHeader fills them once
            // the length is known.
            raf = RandomAccessFile(file, "rw").apply {
                setLength(0L)
                write(ByteArray(WAV_HEADER_BYTES))
            }
            audioRecord.startRecording()
            if (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException(
                    "Android did not confirm an active microphone recording state."
                )
            }
            recorder = audioRecord
            captureFile = file
            captureJobId = jobId
            val activeRecorder = audioRecord
            val writer: RandomAccessFile = raf
            // The thread begins reading at once, but retainAudio is still false, so the ready beep
            // itself is not kept.
            captureExecutor.execute { capturePcm(activeRecorder, writer) }
            // The capture thread now owns the recorder and the file handle.
            raf = null
            audioRecord = null
            file = null
            // cleanupFailedCaptureLocked stops and releases the recorder, which ends the read
            // loop, and deletes the file.
            if (!playReadyCueLocked()) {
                cleanupFailedCaptureLocked()
                needsAttentionLocked(
                    "READY BEEP FAILED — microphone capture was cancelled before listening began."
                )
                playErrorCueLocked()
                onState(stateLocked())
                return
            }
            // Fires 90 + 70 = 160 ms later. The phase and recorder-identity check makes a callback
            // from a cancelled or replaced capture do nothing.
            handler.postDelayed({
                synchronized(lock) {
                    if (phase != Phase.PREPARING || recorder != activeRecorder) return@synchronized
                    // Start retaining only after READY and a short tone tail.
                    retainedAudioStartedAt = System.currentTimeMillis()
                    retainAudio = true
                    phase = Phase.LISTENING
                    lastError = null
                    onState(stateLocked())
                }
            }, READY_CUE_DURATION_MS + CUE_TAIL_DISCARD_MS)
        } catch (error: Throwable) {
            runCatching { raf?.close() }
            runCatching { audioRecord?.release() }
            file?.delete()
            cleanupFailedCaptureLocked()
            needsAttentionLocked(error.message ?: "Android could not start the microphone.")
            playErrorCueLocked()
            onState(stateLocked())
        }
    }

    /**
     * Acts only while LISTENING, and snapshots the capture context so finalizing no longer depends
     * on the mutable fields.
     */
    private fun stopCaptureBeforeCueLocked() {
        if (phase != Phase.LISTENING) return
        stopRequestedAt = System.currentTimeMillis()
        phase = Phase.STOPPING_CAPTURE
        // Reads after the press are dropped at once, even before the recorder has stopped.
        retainAudio = false
        lastError = null
        val activeRecorder = recorder
        val activeFile = captureFile
        val activeJobId = captureJobId
        val activeScopeHash = accountScopeHash
        val activeAudioStartedAt = retainedAudioStartedAt
        val activeStoppedAt = stopRequestedAt
        onState(stateLocked())
        if (
            activeRecorder == null ||
            activeFile == null ||
            activeJobId == null ||
            activeScopeHash == null ||
            activeAudioStartedAt == null ||
            activeStoppedAt == null
        ) {
            needsAttentionLocked(
                "Android could not preserve the stopped Range Mode recording context."
            )
            playErrorCueLocked()
            onState(stateLocked())
            return
        }
        // Stopping moves recordingState out of RECORDING, which ends the read loop; the capture
        // thread then closes the file and releases the recorder.
        runCatching {
            activeRecorder.stop()
            if (activeRecorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException(
                    "Android did not confirm that microphone capture stopped."
                )
            }
            // recorder is cleared only after the stop is confirmed; the return inside onFailure
            // leaves the whole method.
            recorder = null
        }.onFailure { error ->
            needsAttentionLocked(
                error.message ?: "Android could not stop microphone capture safely."
            )
            playErrorCueLocked()
            onState(stateLocked())
            return
        }
        // Measured from the start of retention, not from the press that started the capture. For
        // example, retention at 10_000 and a stop at 10_400 give 400 ms.
        val durationMs = (activeStoppedAt - activeAudioStartedAt)
            .coerceAtLeast(0L)
        // Queued behind capturePcm on the same single thread, so it runs after the file is closed.
        captureExecutor.execute {
            finalizeStoppedCaptureBeforeCue(
                activeScopeHash,
                activeJobId,
                activeFile,
                activeAudioStartedAt,
                durationMs
            )
        }
    }

    /**
     * Runs on the capture thread without the lock. It only reads pcmBytes and posts every state
     * change to the main thread.
     */
    private fun finalizeStoppedCaptureBeforeCue(
        scopeHash: String,
        jobId: String,
        file: File,
        audioStartMs: Long,
        durationMs: Long
    ) {
        val pcmLength = pcmBytes.get()
        // Both limits must pass: 500 ms of wall time and 3_200 bytes. At 32_000 bytes per second,
        // 3_200 bytes is 100 ms of audio.
        if (durationMs < MIN_CAPTURE_DURATION_MS || pcmLength < MIN_PCM_BYTES) {
            file.delete()
            finishWithError(
                "No usable speech recording was preserved. Press once, wait for the beep, " +
                    "speak, then press again."
            )
            return
        }
        try {
            // Fills the 44-byte placeholder now that the PCM length is known.
            writeWaveHeader(file, pcmLength)
            val capture = RangeCaptureQueue.stageAwaitingStopCue(
                context, scopeHash, jobId, file, audioStartMs, durationMs, pcmLength
            )
            handler.post {
                synchronized(lock) {
                    stoppedCapture = capture
                    captureFile = null
                    captureJobId = null
                    retainedAudioStartedAt = null
                    stopRequestedAt = null
                    if (!desiredArmed) {
                        // Range Mode was disarmed while finalizing; keep the staged
                        // capture for a later retry.
                        reconcileIdlePhaseLocked()
                        onState(stateLocked())
                    } else {
                        // Staging succeeded, so the stop cue is tried at once; a failed cue leaves
                        // the recording staged for retry.
                        phase = Phase.STOP_CUE_CONFIRMING
                        confirmStopCueLocked()
                    }
                }
            }
        } catch (error: Throwable) {
            finishWithError(
                error.message ?: "The stopped recording could not be staged for cue confirmation."
            )
        }
    }

    /**
     * Entered both right after staging and from a retry press. Any other phase returns without
     * effect.
     */
    private fun confirmStopCueLocked() {
        if (phase != Phase.STOP_CUE_CONFIRMING && phase != Phase.STOP_CUE_FAILED_RETRY) return
        if (stoppedCapture == null) {
            needsAttentionLocked("The stopped private audio is unavailable for confirmation retry.")
            playErrorCueLocked()
            onState(stateLocked())
            return
        }
        phase = Phase.STOP_CUE_CONFIRMING
        retainAudio = false
        lastError = null
        onState(stateLocked())
        val tone = toneLocked() ?: run {
            stopCueFailedLocked("STOP BEEP FAILED — Android could not create the double confirmation.")
            return
        }
        // Cuts off any tone still playing, such as an error cue, before the first confirmation
        // beep.
        tone.stopTone()
        if (!tone.startTone(ToneGenerator.TONE_PROP_BEEP, STOP_CUE_DURATION_MS.toInt())) {
            stopCueFailedLocked(
                "STOP BEEP FAILED — Android rejected the first confirmation beep."
            )
            return
        }
        // The second beep starts 150 ms after the first. The phase check skips it if a cancel or
        // failure intervened.
        handler.postDelayed({
            synchronized(lock) {
                if (phase != Phase.STOP_CUE_CONFIRMING || stoppedCapture == null) return@synchronized
                if (!tone.startTone(ToneGenerator.TONE_PROP_BEEP, STOP_CUE_DURATION_MS.toInt())) {
                    stopCueFailedLocked(
                        "STOP BEEP FAILED — Android rejected the second confirmation beep."
                    )
                    return@synchronized
                }
                // The job is promoted only after both beeps have been accepted.
                stopAndQueueAfterConfirmedCueLocked()
            }
        }, STOP_CUE_GAP_MS)
    }

    /**
     * Keeps stoppedCapture, so the next press goes through confirmStopCueLocked again with the
     * same audio.
     */
    private fun stopCueFailedLocked(message: String) {
        retainAudio = false
        phase = Phase.STOP_CUE_FAILED_RETRY
        lastError =
            "$message Press the learned button again to retry; audio is preserved."
        playErrorCueLocked()
        onState(stateLocked())
    }

    /**
     * If promotion throws, stoppedCapture is kept and the phase becomes STOP_CUE_FAILED_RETRY.
     */
    private fun stopAndQueueAfterConfirmedCueLocked() {
        if (phase != Phase.STOP_CUE_CONFIRMING) return
        val captured = stoppedCapture ?: return
        try {
            val job = RangeCaptureQueue.promoteAfterStopCue(context, captured)
            stoppedCapture = null
            phase = Phase.SENDING
            lastError = null
            // onJob runs while phase is SENDING; the phase is reconciled to a resting one right
            // after.
            onJob(job)
            reconcileIdlePhaseLocked()
            onState(stateLocked())
        } catch (error: Throwable) {
            stopCueFailedLocked(
                error.message ?: "Confirmed audio could not be promoted to the private send queue."
            )
        }
    }

    /**
     * Loops until shutdown or until the recorder leaves RECORDING. A zero read or other negative
     * codes simply loop again.
     */
    private fun capturePcm(
        activeRecorder: AudioRecord,
        raf: RandomAccessFile
    ) {
        val buffer = ByteArray(audioBufferSize())
        try {
            while (!shuttingDown && activeRecorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                val read = activeRecorder.read(buffer, 0, buffer.size)
                if (read > 0) {
                    if (retainAudio) {
                        raf.write(buffer, 0, read)
                        pcmBytes.addAndGet(read.toLong())
                    }
                    continue
                }
                // These error codes after the recorder has already stopped count as a normal end;
                // while it is still recording they count as a failure.
                if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) {
                    if (activeRecorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) break
                    throw IllegalStateException("Android microphone read failed ($read).")
                }
            }
        } catch (error: Throwable) {
            // The failure is reported only if a capture is still in flight; otherwise it is
            // dropped, for example after a cancel.
            handler.post {
                synchronized(lock) {
                    if (
                        phase == Phase.PREPARING ||
                        phase == Phase.LISTENING ||
                        phase == Phase.STOPPING_CAPTURE ||
                        phase == Phase.STOP_CUE_CONFIRMING ||
                        phase == Phase.STOP_CUE_FAILED_RETRY
                    ) {
                        recorder = null
                        retainAudio = false
                        needsAttentionLocked(error.message ?: "Microphone capture stopped unexpectedly.")
                        playErrorCueLocked()
                        onState(stateLocked())
                    }
                }
            }
        } finally {
            // Runs on every exit path, so the capture thread always closes the file and releases
            // the recorder it was handed.
            runCatching { raf.close() }
            runCatching { activeRecorder.release() }
        }
    }

    /**
     * Used from the capture thread, so the state change is posted to the main thread and made
     * under lock.
     */
    private fun finishWithError(message: String) {
        handler.post {
            synchronized(lock) {
                needsAttentionLocked(message)
                playErrorCueLocked()
                onState(stateLocked())
            }
        }
    }

    /**
     * Requests 16 kHz mono 16-bit PCM from the VOICE_RECOGNITION source. An uninitialised recorder
     * is released before throwing.
     */
    private fun createRecorder(): AudioRecord {
        val bufferSize = audioBufferSize()
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        )
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            throw IllegalStateException(
                "Android could not initialise a 16 kHz mono microphone stream."
            )
        }
        return audioRecord
    }

    private fun audioBufferSize(): Int {
        val minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize reports errors as negative values, so anything not positive is
        // rejected.
        if (minimum <= 0) {
            throw IllegalStateException("Android reported no usable microphone buffer.")
        }
        // Doubles the platform minimum with a floor of 4096 bytes. For example, 1280 gives 4096,
        // and 3000 gives 6000.
        return (minimum * 2).coerceAtLeast(4096)
    }

    /**
     * Best effort: if there is no AudioManager, no external input, or the preference is refused,
     * the recorder keeps its default input. The first matching device in list order wins.
     */
    private fun selectExternalInput(audioRecord: AudioRecord) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return
        val target = runCatching {
            audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { device ->
                device.isExternalInput()
            }
        }.getOrNull() ?: return
        runCatching { audioRecord.setPreferredDevice(target) }
    }

    private fun AudioDeviceInfo.isExternalInput(): Boolean = when (type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID -> true
        // BLE headsets are counted as external input only on Android 12 and later.
        AudioDeviceInfo.TYPE_BLE_HEADSET ->
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        else -> false
    }

    /**
     * Returns false when no ToneGenerator exists or when startTone rejects the beep.
     */
    private fun playReadyCueLocked(): Boolean {
        val tone = toneLocked() ?: return false
        return tone.startTone(ToneGenerator.TONE_PROP_BEEP, READY_CUE_DURATION_MS.toInt())
    }

    /**
     * The error cue is best effort; a missing generator or a rejected tone is ignored.
     */
    private fun playErrorCueLocked() {
        toneLocked()?.startTone(
            ToneGenerator.TONE_PROP_NACK,
            ERROR_CUE_DURATION_MS
        )
    }

    /**
     * Created lazily; a failed creation returns null and is tried again on the next call.
     */
    private fun toneLocked(): ToneGenerator? {
        if (toneGenerator == null) {
            toneGenerator = runCatching {
                ToneGenerator(AudioManager.STREAM_MUSIC, CUE_VOLUME_PERCENT)
            }.getOrNull()
        }
        return toneGenerator
    }

    /**
     * Removes every pending handler callback, including the switch to LISTENING and the second
     * stop beep. It stops the recorder but leaves its release to the capture thread, and it does
     * not touch stoppedCapture.
     */
    private fun cancelCaptureLocked(reason: String) {
        handler.removeCallbacksAndMessages(null)
        retainAudio = false
        runCatching { recorder?.stop() }
        recorder = null
        captureFile?.delete()
        captureFile = null
        captureJobId = null
        retainedAudioStartedAt = null
        stopRequestedAt = null
        // Disarming and service teardown are expected cancellations, so they leave lastError as it
        // was.
        if (reason != "range_mode_disarmed" && reason != "service_destroyed") {
            lastError = reason
        }
        // Armed callers usually reconcile afterwards; otherwise the phase rests at
        // OWNERSHIP_LOST_RECOVERING.
        phase = if (desiredArmed) {
            Phase.OWNERSHIP_LOST_RECOVERING
        } else {
            Phase.IDLE
        }
    }

    /**
     * Cancels a recording that is preparing or listening, so no recorder is left running behind a
     * resting phase or NEEDS_ATTENTION.
     */
    private fun cancelRecordingLocked(reason: String) {
        if (phase == Phase.PREPARING || phase == Phase.LISTENING) cancelCaptureLocked(reason)
    }

    /**
     * Unlike cancelCaptureLocked, this also releases the recorder and leaves phase and lastError
     * for the caller to set.
     */
    private fun cleanupFailedCaptureLocked() {
        retainAudio = false
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        captureFile?.delete()
        captureFile = null
        captureJobId = null
        retainedAudioStartedAt = null
        stopRequestedAt = null
    }

    /**
     * The first matching rule wins. For example, armed and configured with a staged recording and
     * no route gives STOP_CUE_FAILED_RETRY rather than WAITING_FOR_EARBUD.
     */
    private fun reconcileIdlePhaseLocked() {
        phase = when {
            !desiredArmed -> Phase.IDLE
            accountScopeHash == null || configuredAction == null -> Phase.NEEDS_ATTENTION
            stoppedCapture != null -> Phase.STOP_CUE_FAILED_RETRY
            !externalRouteAvailable -> Phase.WAITING_FOR_EARBUD
            !infrastructureReady -> Phase.OWNERSHIP_LOST_RECOVERING
            else -> Phase.READY
        }
    }

    /**
     * Used when configure fails validation; a capture that is already stopping is left alone.
     */
    private fun needsAttention(message: String): Map<String, Any?> = synchronized(lock) {
        cancelRecordingLocked("capture_configuration_invalid")
        needsAttentionLocked(message)
        stateLocked().also(onState)
    }

    private fun needsAttentionLocked(message: String) {
        lastError = message
        phase = Phase.NEEDS_ATTENTION
    }

    /**
     * pendingCaptureJobCount is asked of the queue on every call, so each published state reads
     * storage.
     */
    private fun stateLocked(): Map<String, Any?> {
        val scopeHash = accountScopeHash
        return mapOf(
            "capturePhase" to phase.name,
            "captureConfigured" to (scopeHash != null && configuredAction != null),
            "configuredAction" to configuredAction,
            "accountScopeHash" to scopeHash,
            "retainingPostCueAudio" to retainAudio,
            "pendingCaptureJobCount" to (
                scopeHash?.let { RangeCaptureQueue.count(context, it) } ?: 0
                ),
            "captureLastError" to lastError
        )
    }

    companion object {
        private const val SAMPLE_RATE_HZ = 16000
        private const val WAV_HEADER_BYTES = 44
        private const val READY_CUE_DURATION_MS = 90L
        private const val ERROR_CUE_DURATION_MS = 280
        private const val STOP_CUE_DURATION_MS = 70L
        private const val STOP_CUE_GAP_MS = 150L
        private const val CUE_TAIL_DISCARD_MS = 70L
        private const val CUE_VOLUME_PERCENT = 90
        private const val MIN_CAPTURE_DURATION_MS = 500L
        /**
         * At 16 kHz mono 16-bit, 3_200 bytes is 1_600 samples.
         */
        private const val MIN_PCM_BYTES = 3_200L
        private val supportedActions = setOf(
            "PLAY_PAUSE",
            "HEADSETHOOK",
            "NEXT",
            "PREVIOUS",
            "FAST_FORWARD",
            "REWIND",
            "STOP"
        )

        /**
         * For example, " play_pause " becomes "PLAY_PAUSE", and an unlisted action returns null.
         */
        private fun normalizeAction(action: String): String? =
            action.trim().uppercase(Locale.ROOT).takeIf(supportedActions::contains)

        /**
         * The action is checked before the scope. Both failures throw IllegalArgumentException,
         * which configure turns into NEEDS_ATTENTION. Only the hash of the scope id is saved and
         * returned.
         */
        internal fun persistConfiguration(
            context: Context,
            accountScopeId: String,
            buttonAction: String
        ): Pair<String, String> {
            val action = normalizeAction(buttonAction)
                ?: throw IllegalArgumentException(
                    "Unsupported learned earbud action: $buttonAction"
                )
            val scopeId = accountScopeId.trim()
            require(scopeId.isNotEmpty()) { "An authenticated account scope is required." }
            val scopeHash = RangeCaptureSecurity.hashAccountScope(scopeId)
            RangeCaptureConfigurationStore.save(context, scopeHash, action)
            return scopeHash to action
        }

        /**
         * Builds a state map with the same keys as stateLocked from persisted data alone, always
         * reporting phase IDLE and no error.
         */
        internal fun persistedConfigurationState(context: Context): Map<String, Any?> {
            val configuration = RangeCaptureConfigurationStore.load(context)
            return mapOf(
                "capturePhase" to Phase.IDLE.name,
                "captureConfigured" to (configuration != null),
                "configuredAction" to configuration?.buttonAction,
                "accountScopeHash" to configuration?.accountScopeHash,
                "retainingPostCueAudio" to false,
                "pendingCaptureJobCount" to (
                    configuration
                        ?.let { RangeCaptureQueue.count(context, it.accountScopeHash) }
                        ?: 0
                    ),
                "captureLastError" to null
            )
        }

        internal fun clearPersistedConfiguration(context: Context) {
            RangeCaptureConfigurationStore.clear(context)
        }

        /**
         * Works without a live coordinator, using the persisted scope; if none is saved, the
         * result is empty.
         */
        internal fun persistedPendingJobs(context: Context): List<Map<String, Any?>> {
            val scopeHash = RangeCaptureConfigurationStore.load(context)?.accountScopeHash
                ?: return emptyList()
            return RangeCaptureQueue.pending(context, scopeHash)
        }

        internal fun acknowledgePersistedJob(context: Context, jobId: String): Boolean {
            val scopeHash = RangeCaptureConfigurationStore.load(context)?.accountScopeHash
                ?: return false
            return RangeCaptureQueue.markAcknowledged(context, scopeHash, jobId)
        }

        /**
         * Writes a 44-byte RIFF/WAVE PCM header: byteRate is 16000 × 1 × 16 / 8 = 32000 and
         * blockAlign is 2. For example, one second of audio (32000 bytes) gives a RIFF size of
         * 32036.
         */
        private fun writeWaveHeader(file: File, pcmByteLength: Long) {
            val header = ByteBuffer.allocate(WAV_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            val channelCount = 1
            val bitsPerSample = 16
            val byteRate = SAMPLE_RATE_HZ * channelCount * bitsPerSample / 8
            val blockAlign = channelCount * bitsPerSample / 8
            header.put("RIFF".toByteArray())
            // Both size fields are capped at Int.MAX_VALUE so a very long capture cannot overflow
            // the 32-bit field.
            header.putInt((36L + pcmByteLength).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            header.put("WAVE".toByteArray())
            header.put("fmt ".toByteArray())
            // The fmt chunk is 16 bytes long, and format code 1 marks uncompressed PCM.
            header.putInt(16)
            header.putShort(1)
            header.putShort(channelCount.toShort())
            header.putInt(SAMPLE_RATE_HZ)
            header.putInt(byteRate)
            header.putShort(blockAlign.toShort())
            header.putShort(bitsPerSample.toShort())
            header.put("data".toByteArray())
            header.putInt(pcmByteLength.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            // Opening in "rw" mode does not truncate, so only the placeholder is overwritten and
            // the PCM after it is kept.
            RandomAccessFile(file, "rw").use { raf ->
                raf.seek(0)
                raf.write(header.array())
            }
        }
    }
}
