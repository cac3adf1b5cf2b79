package dev.koj.monitor.staging

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

/**
 * App-private staging store.
 *
 * Each staged file lives at `root/<hex(SHA-256(key))>`, so the on-disk name never embeds the caller-supplied key
 * and a given key always maps to the same final name.
 *
 * [stage] streams the source bytes through a [MessageDigest] into a temp file `root/<hex>.writing`, fsyncs it, then
 * renames it onto the final name. An interrupted stage leaves at most the `.writing` temp, never a partial final
 * file, so [isStaged] only sees complete copies. If the final file already exists, [stage] re-digests it and returns
 * it without reading the source.
 */
class StagingStore(private val root: File) {

    init {
        // Creates root and any parents; does nothing when it already exists.
        root.mkdirs()
    }

    /** Final staged file path for a stable key. */
    fun fileFor(key: String): File = File(root, hashKey(key))

    /**
     * Stream [source] to the staging area under [key], digest it with SHA-256, fsync, and publish it to the
     * hash-derived final path. Returns the staged file, its digest, and its size.
     */
    fun stage(key: String, source: InputStream): StagedResult {
        val final = fileFor(key)

        // The final already exists: re-digest its current bytes and return it.
        if (final.isFile) {
            val (digest, size) = digestOf(final)
            return StagedResult(final, digest, size)
        }

        // Write fresh bytes to a temp, make them durable, then rename onto the final name.
        val temp = File(root, "${hashKey(key)}.writing")
        val sink = MessageDigest.getInstance("SHA-256")
        var size = 0L
        FileOutputStream(temp).use { out ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = source.read(buf)
                // End of stream; an empty source yields size 0 and the digest of no bytes.
                if (n < 0) break
                sink.update(buf, 0, n)
                out.write(buf, 0, n)
                size += n
            }
            out.flush()
            out.channel.force(true) // fsync — the bytes are durable on the temp
        }
        // If the rename fails, delete whatever is at the final path and retry.
        if (!temp.renameTo(final)) {
            final.delete()
            temp.renameTo(final)
        }
        // The digest comes from the bytes streamed in, not from rereading the final file.
        return StagedResult(final, sink.hex(), size)
    }

    /** Delete the `.writing` temp left behind for [key], if any. */
    fun discardTemp(key: String) {
        // Only the temp is removed; a finished staged file stays.
        File(root, "${hashKey(key)}.writing").delete()
    }

    /** Delete the staged copy for [key]. Returns true if a file was removed. */
    fun deleteStaged(key: String): Boolean {
        val f = fileFor(key)
        // Returns false both when nothing is staged and when the delete fails.
        return if (f.isFile) f.delete() else false
    }

    /** True iff a staged file exists for [key] (a leftover temp and an absent file both read false). */
    fun isStaged(key: String): Boolean = fileFor(key).isFile

    private fun digestOf(file: File): Pair<String, Long> {
        val sink = MessageDigest.getInstance("SHA-256")
        var size = 0L
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                sink.update(buf, 0, n)
                size += n
            }
        }
        return sink.hex() to size
    }

    private fun hashKey(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * digest() resets the MessageDigest, so call this once, after all updates.
     */
    private fun MessageDigest.hex(): String = digest().joinToString("") { "%02x".format(it) }
}
