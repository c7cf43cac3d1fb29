/*
 * Robolectric tests for the range-capture queue's two-step flow. A recording is first staged to
 * await a stop cue, then promoted into a pending upload job, which is later acknowledged. Every
 * test stages through stage(), which writes an audio file under one account scope hash. The tests
 * then check that promotion removes the stage file, that changed audio blocks promotion, that
 * recovery passes over a broken stage, and that path-like ids are refused.
 */
package expo.modules.aimlogicrangemedia

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RangeCaptureQueueTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scopeHash = RangeCaptureSecurity.hashAccountScope("account-1")

    /**
     * Each call uses a fresh random job id, so several stages can coexist in one scope. The 3,244
     * audio bytes are written before staging, so staging sees their final content.
     */
    private fun stage(): StoppedRangeCapture {
        val jobId = UUID.randomUUID().toString()
        val audio = RangeCaptureQueue.audioFile(context, scopeHash, jobId)
            .apply { writeBytes(ByteArray(3_244) { it.toByte() }) }
        return RangeCaptureQueue.stageAwaitingStopCue(context, scopeHash, jobId, audio, 1_000L, 600L, 3_200L)
    }

    @Test
    fun stagePromoteAndAcknowledge() {
        val staged = stage()
        // A staged capture is not counted; only promotion puts a job in the queue.
        assertEquals(0, RangeCaptureQueue.count(context, scopeHash))
        val job = RangeCaptureQueue.promoteAfterStopCue(context, staged)
        assertEquals("PENDING_JS_UPLOAD", job["status"])
        assertFalse(staged.stageFile.exists())
        assertEquals(listOf(job), RangeCaptureQueue.pending(context, scopeHash))
        assertTrue(RangeCaptureQueue.markAcknowledged(context, scopeHash, staged.jobId))
        assertEquals(0, RangeCaptureQueue.count(context, scopeHash))
    }

    @Test
    fun audioChangedAfterStagingRefusesPromotion() {
        val staged = stage()
        // Appending one byte changes the audio after staging. Promotion must therefore throw, keep
        // the stage file on disk and add no job.
        staged.audioFile.appendBytes(byteArrayOf(1))
        assertThrows(IllegalStateException::class.java) { RangeCaptureQueue.promoteAfterStopCue(context, staged) }
        assertTrue(staged.stageFile.exists())
        assertEquals(0, RangeCaptureQueue.count(context, scopeHash))
    }

    @Test
    fun recoverFindsAValidStageAndPassesOverAnInvalidOne() {
        val broken = stage()
        broken.audioFile.delete()
        // The broken stage has lost its audio and is dated far back. Recovery must still return
        // the newer valid stage and leave the broken stage file in place.
        broken.stageFile.setLastModified(1_000L)
        val valid = stage()
        assertEquals(valid, RangeCaptureQueue.recoverAwaitingStopCue(context, scopeHash))
        assertTrue(broken.stageFile.exists())
    }

    @Test
    fun jobIdOrScopeHashOfTheWrongFormIsRefused() {
        val job = RangeCaptureQueue.promoteAfterStopCue(context, stage())
        // A "../" prefix on a job id makes markAcknowledged return false rather than throw. A
        // malformed scope hash in pending throws instead, and the one real job remains counted.
        assertFalse(RangeCaptureQueue.markAcknowledged(context, scopeHash, "../${job["jobId"]}"))
        assertThrows(IllegalArgumentException::class.java) { RangeCaptureQueue.pending(context, "../$scopeHash") }
        assertEquals(1, RangeCaptureQueue.count(context, scopeHash))
    }
}
