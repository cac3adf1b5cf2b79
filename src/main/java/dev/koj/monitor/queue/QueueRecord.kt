/*
 * Holds one queued upload's persisted state as an immutable, kotlinx-serializable value: its stage
 * and resume stage, lease, retry counters, remote identifiers, completed parts, staged file
 * details and timestamps.
 */
package dev.koj.monitor.queue

import kotlinx.serialization.Serializable

/**
 * Every other field has a default, so a new record must be given only the id, source key,
 * metadata, idempotency key, staged path, hash, size and both timestamps. All fields are val, so a
 * change means a new instance built with copy.
 */
@Serializable
data class QueueRecord(
    val id: String,
    val sourceKey: String,
    val stage: QueueStage = QueueStage.READY_TO_UPLOAD,
    val resumeStage: QueueStage = QueueStage.CREATING_UPLOAD,
    val generation: Long = 0,
    val leased: Boolean = false,
    val leaseOwner: String? = null,
    val leaseTakenAtMillis: Long? = null,
    val failures: Int = 0,
    val nextAttemptAtMillis: Long? = null,
    val uploadId: String? = null,
    val recordingId: String? = null,
    val attemptId: String? = null,
    val transfer: StoredTransfer? = null,
    val partsListed: Boolean = false,
    val completedParts: List<CompletedPart> = emptyList(),
    val metadataJson: String,
    val idempotencyKey: String,
    val stagedPath: String?,
    val sha256: String,
    val byteSize: Long,
    val receiptJson: String? = null,
    val lastError: PersistedError? = null,
    val errorText: String? = null,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
