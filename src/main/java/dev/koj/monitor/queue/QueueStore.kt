/*
 * Storage for queue records, source records and string settings behind one interface.
 */
package dev.koj.monitor.queue

/**
 * Compare-and-save persistence contract for queue records.
 */
interface QueueStore {
    fun findQueue(id: String): QueueRecord?
    fun findQueueBySourceKey(sourceKey: String): QueueRecord?
    fun allQueues(): List<QueueRecord>
    fun insertQueue(record: QueueRecord)
    /**
     * Callers treat false as a lost race: QueueCas reports a stale lease and ReauthRecovery skips
     * the record.
     */
    fun compareAndSaveQueue(record: QueueRecord, expectedGeneration: Long): Boolean

    fun loadSource(key: String): SourceRecord?
    fun allSources(): List<SourceRecord>
    fun saveSource(record: SourceRecord)

    fun setSetting(key: String, value: String)
    fun setting(key: String): String?
}
