/*
 * Keeps queue rows, source records and string settings in concurrent maps, so data lasts only as
 * long as this object. Queue inserts skip any record whose source key is already stored, and
 * compareAndSaveQueue lets callers such as lease claiming replace a row only while its generation
 * still matches. Listings come back sorted by creation or first-seen time.
 */
package dev.koj.monitor.queue

import dev.koj.monitor.core.EpochClock
import java.util.concurrent.ConcurrentHashMap

/** In-memory [QueueStore] backed by concurrent maps. */
class InMemoryQueueStore(private val clock: EpochClock) : QueueStore {
    private val queues = ConcurrentHashMap<String, QueueRecord>()
    private val sources = ConcurrentHashMap<String, SourceRecord>()
    private val settings = ConcurrentHashMap<String, String>()

    override fun insertQueue(record: QueueRecord) {
        // A duplicate source key is dropped silently; the lookup scans every stored queue.
        if (findQueueBySourceKey(record.sourceKey) == null) queues[record.id] = record
    }

    override fun findQueue(id: String): QueueRecord? = queues[id]

    override fun findQueueBySourceKey(sourceKey: String): QueueRecord? =
        queues.values.firstOrNull { it.sourceKey == sourceKey }

    override fun allQueues(): List<QueueRecord> = queues.values.sortedBy { it.createdAtMillis }

    override fun compareAndSaveQueue(record: QueueRecord, expectedGeneration: Long): Boolean =
        synchronized(queues) {
            val current = queues[record.id] ?: return false
            // For example, an expected generation of 4 against a stored 5 returns false and leaves
            // the row unchanged.
            if (current.generation != expectedGeneration) return false
            queues[record.id] = record
            return true
        }

    override fun loadSource(key: String): SourceRecord? = sources[key]
    override fun allSources(): List<SourceRecord> = sources.values.sortedBy { it.firstSeenAtMillis }
    override fun saveSource(record: SourceRecord) { sources[record.key] = record }

    override fun setting(key: String): String? = settings[key]
    override fun setSetting(key: String, value: String) { settings[key] = value }
}
