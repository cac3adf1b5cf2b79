/*
 * Persists queue records, source records and a string-to-string settings map as JSON files,
 * decoding with the strict contract format on every read and caching nothing in memory. Every
 * write path ends in writeAtomic. Lookups by source key list and decode every queue file. Only
 * compareAndSaveQueue and setSetting lock on the store instance.
 */
package dev.koj.monitor.queue

import dev.koj.monitor.contract.ContractJson
import dev.koj.monitor.core.EpochClock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * `QueueStore` backed by small JSON files under one root directory.
 *
 * Layout:
 *  - `<root>/queues/<queue-id>.json`
 *  - `<root>/sources/<sha256(key)>.json`
 *  - `<root>/settings.json`
 *
 * Every write is atomic + durable (temp file → `fd.sync()` → rename) and the
 * source-key sanitisation (SHA-256) keeps any path separators in a key out of
 * the file name.
 */
class FileQueueStore(private val root: File, private val clock: EpochClock) : QueueStore {
    /**
     * Both directories are created during construction, so later listings and writes can assume
     * they exist.
     */
    private val queueDir = File(root, "queues").also { it.mkdirs() }
    private val sourceDir = File(root, "sources").also { it.mkdirs() }
    private val settingsFile = File(root, "settings.json")
    private val json = ContractJson.strict
    private val settingsSerializer = MapSerializer(String.serializer(), String.serializer())

    override fun insertQueue(record: QueueRecord) {
        // A queue whose source key is already stored is silently ignored, even when its id
        // differs, so a second insert is a no-op.
        if (findQueueBySourceKey(record.sourceKey) != null) return
        writeAtomic(File(queueDir, "${record.id}.json"), json.encodeToString(QueueRecord.serializer(), record))
    }

    override fun findQueue(id: String): QueueRecord? {
        val f = File(queueDir, "$id.json")
        return if (f.isFile) json.decodeFromString(QueueRecord.serializer(), f.readText()) else null
    }

    override fun findQueueBySourceKey(sourceKey: String): QueueRecord? =
        allQueues().firstOrNull { it.sourceKey == sourceKey }

    /**
     * Temp files end in .json.tmp, so this filter skips them. A null listing yields an empty list,
     * and results come oldest createdAtMillis first.
     */
    override fun allQueues(): List<QueueRecord> =
        queueDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.map { json.decodeFromString(QueueRecord.serializer(), it.readText()) }
            ?.sortedBy { it.createdAtMillis }
            ?: emptyList()

    override fun compareAndSaveQueue(record: QueueRecord, expectedGeneration: Long): Boolean =
        synchronized(this) {
            val current = findQueue(record.id)
            // With a stored generation of 4, an expectedGeneration of 4 writes the record and
            // returns true, while 3 writes nothing and returns false. A missing record also
            // returns false.
            if (current == null || current.generation != expectedGeneration) return false
            writeAtomic(File(queueDir, "${record.id}.json"), json.encodeToString(QueueRecord.serializer(), record))
            true
        }

    override fun loadSource(key: String): SourceRecord? {
        val f = File(sourceDir, "${sanitize(key)}.json")
        return if (f.isFile) json.decodeFromString(SourceRecord.serializer(), f.readText()) else null
    }

    override fun allSources(): List<SourceRecord> =
        sourceDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.map { json.decodeFromString(SourceRecord.serializer(), it.readText()) }
            ?.sortedBy { it.firstSeenAtMillis }
            ?: emptyList()

    override fun saveSource(record: SourceRecord) {
        writeAtomic(
            File(sourceDir, "${sanitize(record.key)}.json"),
            json.encodeToString(SourceRecord.serializer(), record),
        )
    }

    /** File names are the hex SHA-256 of the source key, never the key itself. */
    private fun sanitize(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * A missing settings file reads as an empty map, so the first setSetting creates it.
     */
    private fun settingsMap(): MutableMap<String, String> =
        if (!settingsFile.isFile) mutableMapOf()
        else json.decodeFromString(settingsSerializer, settingsFile.readText()).toMutableMap()

    override fun setting(key: String): String? = settingsMap()[key]

    /**
     * Read, modify and write share one lock, so two setSetting calls on this instance cannot drop
     * each other's key.
     */
    override fun setSetting(key: String, value: String) = synchronized(this) {
        val map = settingsMap()
        map[key] = value
        writeAtomic(settingsFile, json.encodeToString(settingsSerializer, map))
    }

    private fun writeAtomic(target: File, content: String) {
        val tempFile = File(target.parentFile, "${target.name}.tmp")
        FileOutputStream(tempFile).use { stream ->
            stream.write(content.toByteArray())
            stream.flush()
            // Syncing before the rename puts the bytes on storage first, so the renamed file
            // already holds the full content.
            stream.fd.sync()
        }
        // If the rename fails, remove the destination and retry once.
        if (!tempFile.renameTo(target)) {
            // Between this delete and the retry no file exists at the target, so a concurrent read
            // finds nothing.
            target.delete()
            if (!tempFile.renameTo(target)) {
                // The temp file is removed before throwing, so no stray .tmp remains.
                tempFile.delete()
                throw IOException("unable to durably write ${target.name}")
            }
        }
    }
}
