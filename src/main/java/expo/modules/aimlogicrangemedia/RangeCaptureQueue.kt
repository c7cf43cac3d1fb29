/*
 * Keeps a per-account on-disk queue of recorded WAV captures under the app's private files
 * directory, moving each job through three statuses. stageAwaitingStopCue hashes the audio and
 * writes a "<jobId>.cue.json" stage record. promoteAfterStopCue re-validates that record and the
 * audio hash, writes a "<jobId>.json" pending record and deletes the stage file. markAcknowledged
 * later rewrites the pending record's status, while list, pending and count read the ".json"
 * records back as plain maps. Every path is resolved through accountDirectory, and every record
 * write goes to a temporary file that is then renamed into place.
 */
package expo.modules.aimlogicrangemedia

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.UUID
import org.json.JSONObject

internal object RangeCaptureQueue {
    /**
     * Folder name under filesDir; records stored under a different name are not found by any
     * method here.
     */
    private const val ROOT = "aimlogic-range-voice-v1"

    /**
     * Only builds the path, but accountDirectory still validates the hash and creates the folders
     * as a side effect.
     */
    fun audioFile(context: Context, accountScopeHash: String, jobId: String): File =
        File(accountDirectory(context, accountScopeHash), "$jobId.wav")

    fun stageAwaitingStopCue(
        context: Context,
        accountScopeHash: String,
        jobId: String,
        audioFile: File,
        startedAt: Long,
        durationMs: Long,
        pcmByteLength: Long,
    ): StoppedRangeCapture {
        val directory = accountDirectory(context, accountScopeHash)
        // Canonical paths resolve symlinks and "..", so audio stored anywhere but directly in the
        // account folder is rejected before it is hashed.
        require(audioFile.canonicalFile.parentFile == directory.canonicalFile) {
            "Stopped capture audio escaped its authenticated account directory."
        }
        val audioSha256 = RangeCaptureSecurity.sha256(audioFile)
        // The key depends on account, job, start time and audio content but not createdAt, so
        // staging the same recording again yields the same key.
        val idempotencyKey = "range-voice-${
            RangeCaptureSecurity.sha256("$accountScopeHash:$jobId:$startedAt:$audioSha256")
        }"
        val metadata = JSONObject().apply {
            put("schemaVersion", 1)
            put("jobId", jobId)
            put("idempotencyKey", idempotencyKey)
            put("accountScopeHash", accountScopeHash)
            put("audioFileName", audioFile.name)
            put("audioSha256", audioSha256)
            put("mimeType", "audio/wav")
            // Format fields are fixed values written as given, not read from the WAV header.
            put("sampleRateHz", 16_000)
            put("channelCount", 1)
            put("pcmBitDepth", 16)
            put("pcmByteLength", pcmByteLength)
            put("durationMs", durationMs)
            put("startedAt", startedAt)
            put("createdAt", System.currentTimeMillis())
            put("status", AWAITING_STOP_CUE)
        }
        val stageFile = File(directory, "$jobId.cue.json")
        // A repeat call for the same job returns the existing stage after validation and discards
        // the metadata built above; if validation fails (for example, the audio hash changed), it
        // throws instead of overwriting.
        if (stageFile.isFile) {
            return validateStoppedCapture(context, accountScopeHash, stageFile)
                ?: error("Existing stop-cue stage metadata is invalid.")
        }
        // Write to a temporary file first so the stage file only ever appears complete.
        val temporaryFile = File(directory, "$jobId.cue.${UUID.randomUUID()}.tmp")
        OutputStreamWriter(FileOutputStream(temporaryFile), Charsets.UTF_8).use { output ->
            output.write(metadata.toString())
        }
        // renameTo reports failure by returning false; the check block deletes the temporary file
        // and supplies the IllegalStateException message.
        check(temporaryFile.renameTo(stageFile)) {
            temporaryFile.delete()
            "Stopped audio cue metadata could not be committed atomically."
        }
        return StoppedRangeCapture(accountScopeHash, jobId, audioFile, stageFile)
    }

    /**
     * Returns the oldest stage record by modification time that still validates. Invalid stage
     * files are skipped but left on disk, and null is returned if listing fails or none pass.
     */
    fun recoverAwaitingStopCue(
        context: Context,
        accountScopeHash: String,
    ): StoppedRangeCapture? =
        accountDirectory(context, accountScopeHash)
            .listFiles { file ->
                file.isFile && file.name.matches(Regex("[a-f0-9-]{36}\\.cue\\.json"))
            }
            ?.sortedBy { it.lastModified() }
            ?.firstNotNullOfOrNull { stageFile ->
                validateStoppedCapture(context, accountScopeHash, stageFile)
            }

    fun promoteAfterStopCue(
        context: Context,
        stopped: StoppedRangeCapture,
    ): Map<String, Any> {
        // Validation reads the record and audio from disk again instead of trusting the passed
        // object, since either may have changed since staging.
        val stagedCapture = validateStoppedCapture(
            context,
            stopped.accountScopeHash,
            stopped.stageFile,
        ) ?: error("Stopped private audio failed cue-stage validation.")
        require(stagedCapture.jobId == stopped.jobId) {
            "Stop-cue retry job identity changed."
        }
        // The staged record is re-read so every staged field carries over into the pending record.
        val metadata = JSONObject(stopped.stageFile.readText(Charsets.UTF_8))
        require(metadata.optString("status") == AWAITING_STOP_CUE) {
            "Stopped private audio is not awaiting cue confirmation."
        }
        require(
            RangeCaptureSecurity.sha256(stopped.audioFile) ==
                metadata.getString("audioSha256"),
        ) { "Stopped private audio changed before cue confirmation." }
        // PENDING_JS_UPLOAD is the status that pending() filters on.
        metadata.put("status", "PENDING_JS_UPLOAD")
        metadata.put("cueConfirmedAt", System.currentTimeMillis())
        val directory = accountDirectory(context, stopped.accountScopeHash)
        val pendingFile = File(directory, "${stopped.jobId}.json")
        // An existing pending file from an earlier attempt is kept as is.
        if (!pendingFile.exists()) {
            val temporaryFile = File(
                directory,
                "${stopped.jobId}.pending.${UUID.randomUUID()}.tmp",
            )
            OutputStreamWriter(FileOutputStream(temporaryFile), Charsets.UTF_8).use { output ->
                output.write(metadata.toString())
            }
            check(temporaryFile.renameTo(pendingFile)) {
                temporaryFile.delete()
                "Confirmed capture could not enter the private send queue atomically."
            }
        }
        // The stage file is removed only after a pending file exists, so a retry after a crash
        // here finds the pending file and just deletes the stage. The delete result is ignored.
        stopped.stageFile.delete()
        // On a retry this returns the earlier pending record, with its original cueConfirmedAt.
        return publicJob(JSONObject(pendingFile.readText(Charsets.UTF_8)), stopped.audioFile)
    }

    /**
     * Any record that fails to parse, lacks a key or belongs to another account is dropped
     * silently. Results are ordered by createdAt ascending, with a missing value treated as 0, and
     * acknowledged records are included.
     */
    fun list(context: Context, accountScopeHash: String): List<Map<String, Any>> =
        metadataFiles(context, accountScopeHash)
            .mapNotNull { metadataFile ->
                runCatching {
                    val metadata = JSONObject(metadataFile.readText(Charsets.UTF_8))
                    if (metadata.optString("accountScopeHash") != accountScopeHash) return@runCatching null
                    val audioFile = File(
                        accountDirectory(context, accountScopeHash),
                        metadata.getString("audioFileName"),
                    )
                    // byteLength is the audio file's current size, which is 0 if the file no
                    // longer exists.
                    publicJob(metadata, audioFile)
                }.getOrNull()
            }
            .sortedBy { (it["createdAt"] as? Number)?.toLong() ?: 0L }

    fun pending(context: Context, accountScopeHash: String): List<Map<String, Any>> =
        list(context, accountScopeHash).filter { it["status"] == "PENDING_JS_UPLOAD" }

    fun count(context: Context, accountScopeHash: String): Int =
        pending(context, accountScopeHash).size

    /**
     * Returns false on a bad id, a missing file, a wrong account or any exception. The current
     * status is not checked, so acknowledging twice only rewrites acknowledgedAt.
     */
    fun markAcknowledged(context: Context, accountScopeHash: String, jobId: String): Boolean {
        // Checking the id before building the path keeps separators and ".." out of it.
        if (!jobId.matches(Regex("[a-f0-9-]{36}"))) return false
        val metadataFile = File(accountDirectory(context, accountScopeHash), "$jobId.json")
        if (!metadataFile.isFile) return false
        return runCatching {
            val metadata = JSONObject(metadataFile.readText(Charsets.UTF_8))
            if (metadata.optString("accountScopeHash") != accountScopeHash) return@runCatching false
            metadata.put("status", "SERVER_ACKNOWLEDGED")
            metadata.put("acknowledgedAt", System.currentTimeMillis())
            // Written beside the record and renamed over it, so the record is never left half
            // written.
            val temporaryFile = File(metadataFile.parentFile, "$jobId.ack.${UUID.randomUUID()}.tmp")
            OutputStreamWriter(FileOutputStream(temporaryFile), Charsets.UTF_8).use { output ->
                output.write(metadata.toString())
            }
            check(temporaryFile.renameTo(metadataFile)) {
                temporaryFile.delete()
                "Acknowledged capture record could not be replaced atomically."
            }
            true
        }.getOrDefault(false)
    }

    /**
     * The whole-name match excludes ".cue.json" stage files and ".tmp" files. A null listing
     * becomes an empty list.
     */
    private fun metadataFiles(context: Context, accountScopeHash: String): List<File> =
        accountDirectory(context, accountScopeHash)
            .listFiles { file -> file.isFile && file.name.matches(Regex("[a-f0-9-]{36}\\.json")) }
            ?.toList()
            .orEmpty()

    /**
     * Every failed require and every JSON error collapses to null, so callers cannot tell which
     * check failed.
     */
    private fun validateStoppedCapture(
        context: Context,
        accountScopeHash: String,
        stageFile: File,
    ): StoppedRangeCapture? =
        runCatching {
            val directory = accountDirectory(context, accountScopeHash)
            require(stageFile.canonicalFile.parentFile == directory.canonicalFile)
            val metadata = JSONObject(stageFile.readText(Charsets.UTF_8))
            require(metadata.optString("status") == AWAITING_STOP_CUE)
            require(metadata.getString("accountScopeHash") == accountScopeHash)
            val jobId = metadata.getString("jobId")
            require(jobId.matches(Regex("[a-f0-9-]{36}")))
            val audioFile = File(directory, metadata.getString("audioFileName"))
            // A record naming an audio file outside the account folder, for example "../x.wav",
            // fails here.
            require(audioFile.isFile && audioFile.canonicalFile.parentFile == directory.canonicalFile)
            require(RangeCaptureSecurity.sha256(audioFile) == metadata.getString("audioSha256"))
            StoppedRangeCapture(accountScopeHash, jobId, audioFile, stageFile)
        }.getOrNull()

    private fun accountDirectory(context: Context, accountScopeHash: String): File {
        // Exactly 64 lowercase hex characters, the form hashAccountScope produces, which also
        // rules out path separators.
        require(accountScopeHash.matches(Regex("[a-f0-9]{64}"))) {
            "Invalid account scope hash."
        }
        // mkdirs results are ignored, so a failure surfaces later when files are accessed.
        val root = File(context.filesDir, ROOT).apply { mkdirs() }
        val directory = File(root, accountScopeHash).apply { mkdirs() }
        // The trailing separator requires the folder to lie strictly inside root, rejecting root
        // itself and a sibling whose name shares the prefix.
        require(directory.canonicalPath.startsWith("${root.canonicalPath}${File.separator}")) {
            "Invalid capture queue account directory."
        }
        return directory
    }

    /**
     * getString and getLong throw on missing keys; list catches these, while promoteAfterStopCue
     * propagates them.
     */
    private fun publicJob(metadata: JSONObject, audioFile: File): Map<String, Any> =
        mapOf(
            "jobId" to metadata.getString("jobId"),
            "idempotencyKey" to metadata.getString("idempotencyKey"),
            "accountScopeHash" to metadata.getString("accountScopeHash"),
            "audioUri" to Uri.fromFile(audioFile).toString(),
            "audioSha256" to metadata.getString("audioSha256"),
            "mimeType" to metadata.getString("mimeType"),
            "durationMs" to metadata.getLong("durationMs"),
            "byteLength" to audioFile.length(),
            "createdAt" to metadata.getLong("createdAt"),
            "status" to metadata.getString("status"),
        )

    private const val AWAITING_STOP_CUE = "AWAITING_STOP_CUE"
}
