/*
 * Computes SHA-256 digests of strings (as UTF-8), byte arrays and files, each returned as
 * lowercase hex.
 */
package expo.modules.aimlogicrangemedia

import java.io.File
import java.security.MessageDigest

object RangeCaptureSecurity {
    /**
     * The prefix separates account-scope hashes from other hashes of the same id, and the
     * 64-character result matches what accountDirectory requires.
     */
    fun hashAccountScope(accountScopeId: String): String =
        sha256("aimlogic-account-scope:$accountScopeId")

    fun sha256(value: String): String =
        sha256(value.toByteArray(Charsets.UTF_8))

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { byte -> "%02x".format(byte) }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // The file is streamed in buffer-sized chunks and never loaded whole, and a read of 0
            // bytes adds nothing to the digest.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }
}
