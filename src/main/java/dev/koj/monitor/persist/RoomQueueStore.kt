/*
 * Implements QueueStore on a Room database by keeping each queue and source record as strict JSON
 * in a payload column and decoding it whenever a record is read. Lookups by source key and full
 * listings decode every stored queue row, then filter or sort by creation time in memory. Queue
 * writes go through either insertQueue, which ignores a record whose source key is already stored,
 * or compareAndSaveQueue, which checks the stored generation before writing.
 */
package dev.koj.monitor.persist

import dev.koj.monitor.contract.ContractJson
import dev.koj.monitor.core.EpochClock
import dev.koj.monitor.queue.QueueRecord
import dev.koj.monitor.queue.QueueStore
import dev.koj.monitor.queue.SourceRecord
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class RoomQueueStore(
    private val database: MonitorDatabase,
    private val clock: EpochClock,
) : QueueStore {
    private val json: Json = ContractJson.strict

    override fun insertQueue(record: QueueRecord) {
        // Returns without writing when any stored queue has the same source key, so repeated
        // inserts for one source keep the first record.
        if (findQueueBySourceKey(record.sourceKey) != null) return
        database.dao().putQueue(
            QueueRow(record.id, record.generation, json.encodeToString(record)),
        )
    }

    override fun findQueue(id: String): QueueRecord? =
        database.dao().queuePayload(id)?.let { json.decodeFromString<QueueRecord>(it) }

    override fun findQueueBySourceKey(sourceKey: String): QueueRecord? =
        allQueues().firstOrNull { it.sourceKey == sourceKey }

    override fun allQueues(): List<QueueRecord> =
        database
            .dao()
            .allQueuePayloads()
            .map { json.decodeFromString<QueueRecord>(it) }
            .sortedBy { it.createdAtMillis }

    override fun compareAndSaveQueue(
        record: QueueRecord,
        expectedGeneration: Long,
    ): Boolean =
        synchronized(this) {
            // Check and write are atomic only among callers on this instance; a missing row, or a
            // stored generation differing from expectedGeneration (say 3 stored, 2 expected),
            // returns false without writing.
            val current = findQueue(record.id) ?: return false
            if (current.generation != expectedGeneration) return false
            database.dao().putQueue(
                QueueRow(record.id, record.generation, json.encodeToString(record)),
            )
            true
        }

    override fun loadSource(key: String): SourceRecord? =
        database.dao().sourcePayload(key)?.let { json.decodeFromString<SourceRecord>(it) }

    override fun allSources(): List<SourceRecord> =
        database
            .dao()
            .allSourcePayloads()
            .map { json.decodeFromString<SourceRecord>(it) }
            .sortedBy { it.firstSeenAtMillis }

    override fun saveSource(record: SourceRecord) {
        database.dao().putSource(
            SourceRow(record.key, record.adapterId, json.encodeToString(record)),
        )
    }

    override fun setting(key: String): String? = database.dao().setting(key)

    override fun setSetting(
        key: String,
        value: String,
    ) {
        database.dao().putSetting(SettingRow(key, value))
    }
}
