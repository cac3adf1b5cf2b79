/*
 * After re-authentication, resets every auth-blocked queue record into a fresh upload bound to the
 * new device id. Each reset is one compare-and-save against the generation that was read, so
 * records changed in between are skipped, and only the ids of successful resets are returned.
 */
package dev.koj.monitor.queue

import dev.koj.monitor.contract.Guards
import dev.koj.monitor.contract.Parsers
import dev.koj.monitor.core.EpochClock

class ReauthRecovery(
    private val store: QueueStore,
    private val clock: EpochClock,
) {
    fun reopenBlockedAuthUploads(newDeviceId: String): List<String> {
        // One timestamp is shared by every record reopened in this pass.
        val now = clock.nowMillis()
        val blocked = store.allQueues().filter { it.stage == QueueStage.BLOCKED_AUTH }
        return blocked.mapNotNull { reopen(it, newDeviceId, now) }
    }

    // Resets the record to a fresh upload bound to the new device id; returns its id if the CAS succeeded.
    private fun reopen(record: QueueRecord, newDeviceId: String, now: Long): String? {
        val originalRequest = Parsers.parseUploadCreateRequest(record.metadataJson)
        // Clears progress, errors and the lease, and bumps the generation. For example, a record
        // read at generation 4 is saved as 5, so a lease holder still expecting 4 fails its next
        // save. The idempotency key is derived again from the new device id.
        val next = record.copy(
            failures = 0,
            errorText = null,
            lastError = null,
            nextAttemptAtMillis = null,
            uploadId = null,
            leased = false,
            leaseOwner = null,
            leaseTakenAtMillis = null,
            generation = record.generation + 1,
            stage = QueueStage.READY_TO_UPLOAD,
            resumeStage = QueueStage.CREATING_UPLOAD,
            completedParts = emptyList(),
            metadataJson = Parsers.encodeUploadCreateRequest(originalRequest.copy(deviceId = newDeviceId)),
            idempotencyKey = Guards.deriveIdempotencyKey(record.sha256, newDeviceId),
            transfer = null,
            recordingId = null,
            receiptJson = null,
            updatedAtMillis = now,
        )
        return if (store.compareAndSaveQueue(next, record.generation)) next.id else null
    }
}
