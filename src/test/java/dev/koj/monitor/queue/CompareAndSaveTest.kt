package dev.koj.monitor.queue

import dev.koj.monitor.persist.MonitorDatabase
import dev.koj.monitor.persist.RoomQueueStore
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Compare-and-save, and one record per source, in each store the code offers; Robolectric hosts Room. */
@RunWith(RobolectricTestRunner::class)
class CompareAndSaveTest {
    @Test
    fun everyStoreSavesOnlyOverTheExpectedGeneration() {
        val clock = { 0L }
        val stores = listOf(
            InMemoryQueueStore(clock),
            FileQueueStore(Files.createTempDirectory("queue").toFile(), clock),
            RoomQueueStore(MonitorDatabase.create(RuntimeEnvironment.getApplication()), clock),
        )
        for (store in stores) {
            val record = QueueRecord(
                id = "q1", sourceKey = "media-store|1", metadataJson = "{}", idempotencyKey = "key", stagedPath = null,
                sha256 = "ab".repeat(32), byteSize = 10, createdAtMillis = 0, updatedAtMillis = 0,
            )
            store.insertQueue(record)
            store.insertQueue(record.copy(id = "q2"))
            assertEquals(listOf("q1"), store.allQueues().map { it.id })
            assertTrue(store.compareAndSaveQueue(record.copy(generation = 1, stage = QueueStage.DONE), 0))
            assertFalse(store.compareAndSaveQueue(record.copy(generation = 2), 0))
            assertFalse(store.compareAndSaveQueue(record.copy(id = "q3"), 0))
            assertEquals(QueueStage.DONE, store.findQueueBySourceKey("media-store|1")!!.stage)
            assertEquals(1L, store.findQueue("q1")!!.generation)
        }
    }
}
