package dev.koj.monitor.queue

import dev.koj.monitor.contract.ContractJson
import dev.koj.monitor.contract.RemoteUploadState
import dev.koj.monitor.contract.StoredReceipt
import dev.koj.monitor.contract.StoredReceiptDto
import dev.koj.monitor.core.EpochClock
import dev.koj.monitor.http.ApiResult
import dev.koj.monitor.http.KojApi
import java.io.File

/**
 * Remote verification and the stored receipt.
 *
 * [verifying] polls the single upload status. Pending and verifying states are treated as
 * "not yet" and polled again. A stored status is bound field-by-field to the record's own
 * facts: the upload id and the recording id must equal the recorded bindings, the receipt
 * digest must equal the recorded content digest, and the byte size must agree. Any mismatch
 * quarantines the record and keeps the staged snapshot.
 *
 * [cleanup] runs only against a record with a persisted receipt that still matches those
 * bindings. It releases the lease, marks the item done, and then deletes the staged snapshot
 * through the resolver.
 */
class ReceiptLifecycle(
    private val cas: QueueCas,
    private val api: () -> KojApi,
    private val clock: EpochClock,
    private val terminal: RetryAndTerminal,
    private val accessToken: () -> String?,
    private val replaceAttempt: (QueueRecord, Lease, String) -> EngineStep,
    private val stagedFileResolver: (String) -> File?,
) {
    /**
     * Without a token nothing is sent and the step is AuthFailure. A missing upload id
     * quarantines, because there is nothing to poll.
     */
    fun verifying(record: QueueRecord, lease: Lease): EngineStep {
        val token = accessToken() ?: return EngineStep.AuthFailure
        val uploadId = record.uploadId ?: return terminal.quarantine(
            lease,
            "verifying without an upload id",
        )
        return when (val status = api().uploadStatus(uploadId, token)) {
            is ApiResult.Success -> when (status.value.state) {
                RemoteUploadState.STORED -> acceptStored(
                    record, lease,
                    status.value.uploadId, status.value.recordingId, status.value.receipt,
                )
                // A FAILED state retries only when the remote error is present and marked
                // retryable, and the server's retryAfterMs is kept as the floor. A missing or
                // non-retryable error quarantines, with "unknown" as the code when none is given.
                RemoteUploadState.FAILED -> status.value.error?.takeIf { it.retryable }?.let { err ->
                    terminal.scheduleRetry(
                        record, lease, QueueStage.VERIFYING_REMOTE,
                        err.code, err.retryAfterMs,
                    )
                } ?: terminal.quarantine(
                    lease,
                    "remote verification failed (${status.value.error?.code ?: "unknown"}); " +
                        "the staged snapshot is retained and the source original was never deleted",
                )
                // "Not yet" states go through pollLater, which keeps the failure count and uses a
                // fixed interval instead of backoff.
                RemoteUploadState.PENDING, RemoteUploadState.VERIFYING -> pollLater(lease)
            }
            is ApiResult.HttpError -> terminal.classify(
                record, lease, status, QueueStage.VERIFYING_REMOTE, replaceAttempt, accessToken,
            )
            is ApiResult.NetworkFailure -> terminal.scheduleRetry(
                record, lease, QueueStage.VERIFYING_REMOTE, status.reason, null,
            )
        }
    }

    private fun acceptStored(
        record: QueueRecord,
        lease: Lease,
        statusUploadId: String,
        statusRecordingId: String,
        receipt: StoredReceipt?,
    ): EngineStep {
        if (receipt == null) {
            return terminal.quarantine(lease, "stored state without a receipt")
        }
        // Every field binds to the record's own facts; the digest must be equal, not just present.
        val mismatch = receiptMismatch(
            record, statusUploadId, statusRecordingId,
            receipt.sha256, receipt.byteSize,
        )
        if (mismatch != null) {
            return terminal.quarantine(
                lease,
                "the stored receipt does not match this record's immutable identity " +
                    "($mismatch); cleanup authority was refused and the staged snapshot is retained",
            )
        }
        // Reaching STORED resets the failure count and clears the last error. The persisted
        // receipt carries only sha256, byteSize and storedAt, so cleanup must take the ids from
        // the record itself.
        return cas.persistLeasedContinue(
            lease,
            record.copy(
                stage = QueueStage.STORED,
                failures = 0,
                receiptJson = encodeReceipt(receipt),
                lastError = null,
                errorText = null,
            ),
        )
    }

    /** The single binding predicate for stored receipts, shared by acceptance and cleanup. */
    private fun receiptMismatch(
        record: QueueRecord,
        statusUploadId: String,
        statusRecordingId: String,
        receiptSha: String,
        receiptByteSize: Long,
    ): String? = when {
        // The null checks run first, so the id comparisons below only ever compare ids the record
        // actually has.
        record.uploadId == null ->
            "the record has no upload id to bind the receipt to"
        record.recordingId == null ->
            "the record has no recording id to bind the receipt to"
        statusUploadId != record.uploadId ->
            "upload id differs from the record's upload id"
        statusRecordingId != record.recordingId ->
            "recording id differs from the record's recording id"
        // Plain string inequality, so a digest differing only in letter case still counts as a
        // mismatch.
        receiptSha != record.sha256 ->
            "the receipt sha256 differs from the recorded content digest"
        receiptByteSize != record.byteSize ->
            "the receipt byte size differs from the recorded size"
        else -> null
    }

    /**
     * Works on the freshly read record rather than the caller's copy. If the lease no longer
     * holds, the result is "lease-stale".
     */
    private fun pollLater(lease: Lease): EngineStep {
        val current = cas.find(lease.recordId) ?: return EngineStep.Finish("gone")
        val next = current.copy(
            stage = QueueStage.RETRY_WAIT,
            resumeStage = QueueStage.VERIFYING_REMOTE,
            nextAttemptAtMillis = clock.nowMillis() + VERIFY_POLL_MS,
        )
        return if (cas.casRelease(lease, next)) EngineStep.Finish("poll-scheduled")
        else EngineStep.Finish("lease-stale")
    }

    fun cleanup(record: QueueRecord, lease: Lease): EngineStep {
        val receiptJson = record.receiptJson ?: return terminal.quarantine(
            lease,
            "cleanup attempted before a stored receipt was persisted",
        )
        // A receipt that fails strict decoding quarantines here instead of throwing out of the
        // step.
        val receipt = try {
            decodeReceipt(receiptJson)
        } catch (_: Exception) {
            return terminal.quarantine(
                lease,
                "the persisted receipt no longer decodes; cleanup was refused and the snapshot retained",
            )
        }
        // Bind the stored receipt to the record's own facts BEFORE cleanup authority is used,
        // exactly like the acceptance gate. A mismatch quarantines and keeps the staged snapshot.
        val mismatch = receiptMismatch(
            record,
            statusUploadId = record.uploadId.orEmpty(),
            statusRecordingId = record.recordingId.orEmpty(),
            receiptSha = receipt.sha256,
            receiptByteSize = receipt.byteSize,
        )
        // The ids passed in come from the record, so only the null checks can reject on identity.
        // The digest and byte size are the real checks at cleanup.
        if (mismatch != null) {
            return terminal.quarantine(
                lease,
                "cleanup authority was refused: $mismatch; the staged snapshot is retained",
            )
        }
        // The staged snapshot is removed only here, through the resolver, and only once the
        // store has committed the done state.
        val current = cas.find(lease.recordId) ?: return EngineStep.Finish("gone")
        val next = current.copy(
            stage = QueueStage.DONE,
            nextAttemptAtMillis = null,
        )
        // The DONE state is committed before any deletion. On a stale lease the step returns
        // early, so the snapshot is never deleted without that commit.
        if (!cas.casRelease(lease, next)) return EngineStep.Finish("lease-stale")
        // Deletion failures are ignored; the done state is already committed.
        record.stagedPath?.let { path -> runCatching { stagedFileResolver(path)?.delete() } }
        return EngineStep.Finish("stored-and-cleaned")
    }

    /**
     * The upload id and recording id are deliberately absent from the persisted form.
     */
    private fun encodeReceipt(receipt: StoredReceipt): String =
        ContractJson.strict.encodeToString(
            StoredReceiptDto.serializer(),
            StoredReceiptDto(
                sha256 = receipt.sha256,
                byteSize = receipt.byteSize,
                storedAt = receipt.storedAt,
            ),
        )

    private fun decodeReceipt(text: String): StoredReceiptDto =
        ContractJson.strict.decodeFromString(StoredReceiptDto.serializer(), text)

    companion object {
        /** Stored-status re-check interval. */
        const val VERIFY_POLL_MS: Long = 30_000
    }
}
