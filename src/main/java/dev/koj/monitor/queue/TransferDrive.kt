package dev.koj.monitor.queue

import dev.koj.monitor.contract.TransferPlan
import dev.koj.monitor.http.ApiResult
import dev.koj.monitor.http.KojApi
import java.io.File

/**
 * The byte transfer, driven from durable records. It is a function of the record, the lease,
 * and one authenticated API.
 *
 * **Single-part transfer.** The whole staged file is sent in one PUT from byte zero.
 *
 * **Multipart transfer.** Per-part ETags are the persisted receipt. Before the first batch, the parts
 * the server already observed are merged into the record, so only the missing parts are uploaded.
 *
 * An expired attempt is replaced on the same upload, and the transfer restarts from the staged
 * snapshot with the new plan.
 */
internal class TransferDrive(
    private val cas: QueueCas,
    private val api: () -> KojApi,
    private val terminal: RetryAndTerminal,
    private val accessToken: () -> String?,
    private val stagedFileResolver: (String) -> File?,
) {
    /** Create the upload from the record's metadata snapshot and move on to the transfer. */
    fun creating(record: QueueRecord, lease: Lease): EngineStep {
        // Without a token the step fails on auth before any request is made.
        val token = accessToken() ?: return EngineStep.AuthFailure
        return when (val r = api().createUpload(record.metadataJson, record.idempotencyKey, token)) {
            is ApiResult.Success -> {
                val created = r.value
                // stage and resumeStage both advance, so a recovered record resumes at the
                // transfer.
                cas.persistLeasedContinue(
                    lease,
                    record.copy(
                        stage = QueueStage.TRANSFERRING,
                        resumeStage = QueueStage.TRANSFERRING,
                        uploadId = created.uploadId,
                        recordingId = created.recordingId,
                        attemptId = created.attemptId,
                        transfer = created.transfer?.let(::toStored),
                    ),
                )
            }
            is ApiResult.HttpError ->
                terminal.classify(record, lease, r, QueueStage.CREATING_UPLOAD, ::replaceAttempt, accessToken)
            is ApiResult.NetworkFailure ->
                terminal.scheduleRetry(record, lease, QueueStage.CREATING_UPLOAD, r.reason, serverRetryAfterMs = null)
        }
    }

    fun transferring(record: QueueRecord, lease: Lease): EngineStep {
        val plan = record.transfer ?: return terminal.quarantine(
            lease,
            "queue record lost its upload identity before transfer",
        )
        // Both ids are needed to sign parts and to complete, so either one missing quarantines the
        // record.
        if (record.uploadId == null || record.attemptId == null) {
            return terminal.quarantine(lease, "queue record lost its upload identity before transfer")
        }
        // A null path and a path the resolver cannot turn into a file are handled the same way.
        val staged = record.stagedPath?.let(stagedFileResolver) ?: return terminal.quarantine(
            lease,
            "staged snapshot is missing before the stored receipt; nothing was confirmed remotely",
        )
        return when (plan) {
            is StoredTransfer.Single -> transferSingle(record, lease, plan, staged)
            is StoredTransfer.Multipart -> transferMultipart(record, lease, plan, staged)
        }
    }

    private fun transferSingle(
        record: QueueRecord,
        lease: Lease,
        plan: StoredTransfer.Single,
        staged: File,
    ): EngineStep =
        when (val r = api().putPresigned(plan.url, plan.headers, staged, 0, record.byteSize)) {
            is ApiResult.Success -> cas.persistLeasedContinue(
                lease,
                record.copy(
                    stage = QueueStage.COMPLETING,
                    resumeStage = QueueStage.COMPLETING,
                ),
            )
            is ApiResult.HttpError ->
                terminal.classify(record, lease, r, QueueStage.TRANSFERRING, ::replaceAttempt, accessToken)
            is ApiResult.NetworkFailure ->
                terminal.scheduleRetry(record, lease, QueueStage.TRANSFERRING, r.reason, serverRetryAfterMs = null)
        }

    private fun transferMultipart(
        record: QueueRecord,
        lease: Lease,
        plan: StoredTransfer.Multipart,
        staged: File,
    ): EngineStep {
        val token = accessToken() ?: return EngineStep.AuthFailure
        val uploadId = record.uploadId ?: return terminal.quarantine(lease, "multipart transfer without an upload id")
        val attemptId = record.attemptId ?: return terminal.quarantine(lease, "multipart transfer without an attempt id")

        // Before the first batch, merge in the parts the server has already observed.
        if (!record.partsListed) {
            return when (val r = api().observedParts(uploadId, attemptId, token)) {
                is ApiResult.Success -> {
                    val observed = r.value.map { CompletedPart(it.partNumber, it.etag) }
                    // distinctBy keeps the first entry per part number, so a receipt already in
                    // the record wins over the server's observation of the same part.
                    val merged = (record.completedParts + observed).distinctBy { it.partNumber }
                    // This returns after persisting and sends no bytes; the next tick sees
                    // partsListed set and proceeds to the batch.
                    cas.persistLeasedContinue(lease, record.copy(completedParts = merged, partsListed = true))
                }
                is ApiResult.HttpError ->
                    terminal.classify(record, lease, r, QueueStage.TRANSFERRING, ::replaceAttempt, accessToken)
                is ApiResult.NetworkFailure ->
                    terminal.scheduleRetry(record, lease, QueueStage.TRANSFERRING, r.reason, serverRetryAfterMs = null)
            }
        }

        val done = record.completedParts.map { it.partNumber }.toSet()
        // Part numbers run from 1 to partCount inclusive.
        val missing = (1..plan.partCount).filterNot(done::contains)
        // This also holds when partCount is zero, which goes straight to completion.
        if (missing.isEmpty()) {
            return cas.persistLeasedContinue(
                lease,
                record.copy(stage = QueueStage.COMPLETING, resumeStage = QueueStage.COMPLETING),
            )
        }

        // At most PART_BATCH_LIMIT missing parts are signed per tick, lowest part numbers first.
        val batch = missing.take(PART_BATCH_LIMIT)
        val urls = when (val r = api().requestParts(uploadId, attemptId, batch, token)) {
            is ApiResult.Success -> r.value.associateBy { it.partNumber }
            is ApiResult.HttpError ->
                return terminal.classify(record, lease, r, QueueStage.TRANSFERRING, ::replaceAttempt, accessToken)
            is ApiResult.NetworkFailure ->
                return terminal.scheduleRetry(record, lease, QueueStage.TRANSFERRING, r.reason, serverRetryAfterMs = null)
        }

        for (partNumber in batch) {
            // A part the server did not sign is skipped without a receipt, so it stays missing for
            // a later tick.
            val part = urls[partNumber] ?: continue
            // The multiplication is done in Long so large offsets do not overflow Int. Part 3 with
            // 8 MiB parts starts at 2 × 8 = 16 MiB.
            val offset = (partNumber - 1).toLong() * plan.partSizeBytes
            // Only the last part can be short. For a 20 MiB file with 8 MiB parts, part 3 is
            // min(8, 20 − 16) = 4 MiB. A part number past the end of the file gives zero or less
            // and is skipped.
            val length = minOf(plan.partSizeBytes, record.byteSize - offset)
            if (length <= 0) continue
            when (val r = api().putPresigned(part.url, part.headers, staged, offset, length)) {
                is ApiResult.Success -> {
                    // Without an ETag in the response, a placeholder receipt is stored so the part
                    // still counts as done.
                    val etag = r.value ?: "opaque-$partNumber"
                    // Re-read the latest row and replace only this part's receipt.
                    val current = cas.find(record.id) ?: return EngineStep.Finish("gone")
                    val merged = (current.completedParts.filterNot { it.partNumber == partNumber } +
                        CompletedPart(partNumber, etag)).sortedBy { it.partNumber }
                    // A lost lease ends the batch, so no further parts are sent or recorded under
                    // it.
                    if (!cas.persistLeased(lease, current.copy(completedParts = merged))) {
                        return EngineStep.Finish("lease-stale")
                    }
                }
                is ApiResult.HttpError ->
                    return terminal.retryAfterFailedTransfer(
                        lease,
                        r.error?.retryAfterMs,
                        r.error?.code ?: "http-${r.status}",
                    )
                is ApiResult.NetworkFailure ->
                    return terminal.retryAfterFailedTransfer(lease, null, r.reason)
            }
        }
        // Parts still missing are picked up by the next engine tick.
        return EngineStep.Continue
    }

    fun completing(record: QueueRecord, lease: Lease): EngineStep {
        val token = accessToken() ?: return EngineStep.AuthFailure
        val uploadId = record.uploadId ?: return terminal.quarantine(lease, "completing without an upload id")
        val attemptId = record.attemptId ?: return terminal.quarantine(lease, "completing without an attempt id")
        // Multipart completion sends the part manifest in part order.
        val manifest = if (record.transfer is StoredTransfer.Multipart) {
            // This sort is still needed because the observed-parts merge stores receipts unsorted.
            record.completedParts.sortedBy { it.partNumber }.map { it.partNumber to it.etag }
        } else {
            // A single transfer completes with no manifest.
            null
        }
        return when (val r = api().complete(uploadId, attemptId, manifest, token)) {
            is ApiResult.Success -> cas.persistLeasedContinue(
                lease,
                record.copy(
                    stage = QueueStage.VERIFYING_REMOTE,
                    resumeStage = QueueStage.VERIFYING_REMOTE,
                ),
            )
            is ApiResult.HttpError -> when {
                // The server is missing parts: go back to the transfer and re-observe them.
                r.status == 409 && r.error?.code == "upload_incomplete" ->
                    cas.persistLeasedContinue(
                        lease,
                        record.copy(
                            stage = QueueStage.TRANSFERRING,
                            partsListed = false,
                        ),
                    )
                // The server already holds the object, so the record skips straight to
                // verification. resumeStage is left unchanged here, as it is for
                // upload_incomplete.
                r.status == 409 && r.error?.code == "already_stored" ->
                    cas.persistLeasedContinue(
                        lease,
                        record.copy(
                            stage = QueueStage.VERIFYING_REMOTE,
                        ),
                    )
                // Reaching this branch means error is non-null, so its message can be read.
                r.status == 409 && r.error?.code == "complete_manifest_conflict" ->
                    terminal.quarantine(
                        lease,
                        "the server holds a different completion manifest; local copy retained: " +
                            r.error.message,
                    )
                // This matches any 410 but recording_deleted, which classify quarantines, or
                // upload_expired under any status. It is checked after the specific 409 codes.
                (r.status == 410 && r.error?.code != "recording_deleted") || r.error?.code == "upload_expired" ->
                    replaceAttempt(record, lease, token)
                else -> terminal.classify(record, lease, r, QueueStage.COMPLETING, ::replaceAttempt, accessToken)
            }
            is ApiResult.NetworkFailure ->
                terminal.scheduleRetry(record, lease, QueueStage.COMPLETING, r.reason, serverRetryAfterMs = null)
        }
    }

    /** Replace the upload's attempt; the transfer restarts from the staged source with the new plan. */
    fun replaceAttempt(record: QueueRecord, lease: Lease, token: String): EngineStep {
        val uploadId = record.uploadId ?: return terminal.quarantine(
            lease,
            "cannot replace an attempt without an upload id",
        )
        // The new attempt clears completedParts and partsListed, since receipts from the old
        // attempt do not carry over.
        return when (val r = api().replaceAttempt(uploadId, token)) {
            is ApiResult.Success -> cas.persistLeasedContinue(
                lease,
                record.copy(
                    stage = QueueStage.TRANSFERRING,
                    resumeStage = QueueStage.TRANSFERRING,
                    attemptId = r.value.attemptId,
                    transfer = r.value.transfer?.let(::toStored),
                    completedParts = emptyList(),
                    partsListed = false,
                ),
            )
            // A replacement that is itself expired is not replaced again: it quarantines.
            is ApiResult.HttpError ->
                terminal.classify(record, lease, r, QueueStage.TRANSFERRING, { _, expired, _ ->
                    terminal.quarantine(expired, "the attempt replacement was refused as expired (${r.error?.code ?: r.status}); local copy retained")
                }, accessToken)
            is ApiResult.NetworkFailure ->
                terminal.scheduleRetry(record, lease, QueueStage.TRANSFERRING, r.reason, serverRetryAfterMs = null)
        }
    }

    /**
     * A single plan keeps its URL, headers and expiry. A multipart plan keeps only its sizing,
     * because part URLs are signed batch by batch.
     */
    private fun toStored(plan: TransferPlan): StoredTransfer = when (plan) {
        is TransferPlan.Single -> StoredTransfer.Single(plan.url, plan.headers, plan.urlExpiresAt)
        is TransferPlan.Multipart ->
            StoredTransfer.Multipart(partSizeBytes = plan.partSizeBytes, partCount = plan.partCount)
    }

    companion object {
        /** Most parts requested for signing in one batch. */
        const val PART_BATCH_LIMIT = 100
    }
}
