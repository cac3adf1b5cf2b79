package dev.koj.monitor.queue

import dev.koj.monitor.core.EpochClock
import dev.koj.monitor.http.ApiResult
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Retry scheduling and terminal classification for API failures.
 *
 * Backoff is exponential with jitter and a cap, and never shorter than a server
 * `Retry-After`. Terminal classes quarantine with the exact cause.
 */
class RetryAndTerminal(
    private val cas: QueueCas,
    private val store: QueueStore,
    private val clock: EpochClock,
    private val random: () -> Double,
) {
    /**
     * Maps a real API error to retry, replacement, auth block, or terminal quarantine.
     * Retry-After advice, 429 and 5xx retry with backoff; scope, conflict, deleted, not found
     * and request rejections quarantine with the exact code.
     */
    fun classify(
        record: QueueRecord,
        lease: Lease,
        error: ApiResult.HttpError,
        resume: QueueStage,
        replaceAttempt: (QueueRecord, Lease, String) -> EngineStep,
        accessToken: () -> String?,
    ): EngineStep {
        val code = error.error?.code
        // Order matters. Auth comes first, and the specific 409/410 codes must precede the generic
        // 410 and upload_expired replacement branch below.
        return when {
            error.status == 401 || code == "device_revoked" ||
                code == "token_expired" || code == "authentication_required" ->
                EngineStep.AuthFailure
            code == "scope_denied" -> quarantine(
                lease,
                "the device token lacks the required scope: ${error.error?.message ?: code}",
            )
            error.status == 409 && code == "metadata_conflict" -> quarantine(
                lease,
                "the idempotency key already carries different immutable metadata; " +
                    "the local copy is retained and the conflict is visible in the UI",
            )
            error.status == 410 && code == "recording_deleted" -> quarantine(
                lease,
                "the recording identity was deleted server-side; no retry resurrection, " +
                    "local copy retained",
            )
            error.status == 422 || error.status == 400 || error.status == 413 ||
                error.status == 415 ->
                quarantine(
                    lease,
                    "terminal request rejection ${code ?: error.status}: " +
                        (error.error?.message ?: error.rawBody.take(160)),
                )
            error.status == 404 -> quarantine(
                lease,
                "the upload identity is not found or not accessible (404); " +
                    "retained locally for investigation",
            )
            // Any 410 other than recording_deleted, and a 409 upload_expired, rebuild the attempt
            // instead of retrying it.
            error.status == 410 || (error.status == 409 && code == "upload_expired") -> {
                // The replacement path: recreate the attempt.
                replaceWithFreshAttempt(lease, accessToken, replaceAttempt)
            }
            // Fallback rule: a status below 500 other than 429, with no Retry-After and no
            // retryable flag, quarantines. Everything else (5xx, 429, Retry-After, retryable)
            // schedules a retry.
            error.retryAfterMs == null && error.status != 429 && error.status < 500 &&
                error.error?.retryable != true ->
                quarantine(
                    lease,
                    "unexpected rejection ${code ?: error.status}: " +
                        (error.error?.message ?: error.rawBody.take(160)),
                )
            else ->
                scheduleRetryCurrent(lease, resume, code ?: "http-${error.status}", error.retryAfterMs)
        }
    }

    /** An expired session: hands the current record and a live token to the replacement. */
    private fun replaceWithFreshAttempt(
        lease: Lease,
        accessToken: () -> String?,
        replaceAttempt: (QueueRecord, Lease, String) -> EngineStep,
    ): EngineStep {
        // The token is checked before the record, so a missing token yields AuthFailure even if
        // the record is gone.
        val token = accessToken() ?: return EngineStep.AuthFailure
        val current = cas.find(lease.recordId) ?: return EngineStep.Finish("gone")
        if (current.uploadId == null) {
            // Expired without an upload id cannot be recreated.
            return quarantine(lease, "expired before an upload id existed")
        }
        return replaceAttempt(current, lease, token)
    }

    /** Exponential backoff with jitter, never below a server Retry-After. */
    fun scheduleRetry(
        record: QueueRecord,
        lease: Lease,
        resume: QueueStage,
        reason: String,
        serverRetryAfterMs: Long?,
        resetPartsListing: Boolean = false,
    ): EngineStep {
        val current = cas.find(record.id) ?: return EngineStep.Finish("gone")
        val failures = current.failures + 1
        // Worked numbers: failure 1 gives 10,000 × 2 = 20,000 ms, and failure 10 gives 10,240,000
        // ms. From failure 11 on, 10,000 × 2048 = 20,480,000 ms exceeds the cap, so the value is
        // capped.
        val exponential = BASE_BACKOFF_MS * 2.0.pow(failures.coerceAtMost(11))
        val capped = min(MAX_BACKOFF_MS, exponential.toLong())
        // Full jitter: the delay lies between 0 and the capped value, and random() is clamped to
        // [0, 1]. A delay of 0 is possible.
        val jittered = (capped * random().coerceIn(0.0, 1.0)).toLong()
        // A server Retry-After can push the delay above MAX_BACKOFF_MS.
        val delay = max(jittered, serverRetryAfterMs ?: 0L)
        // Also clears lastError.
        val next = current.copy(
            stage = QueueStage.RETRY_WAIT,
            resumeStage = resume,
            failures = failures,
            nextAttemptAtMillis = clock.nowMillis() + delay,
            // A transfer failure clears the parts-listed flag so the next resume lists parts again.
            partsListed = if (resetPartsListing) false else current.partsListed,
            lastError = null,
            errorText = "retrying after $reason (attempt $failures, next in ${delay}ms)",
        )
        return if (cas.casRelease(lease, next)) EngineStep.Finish("retry-scheduled")
        else EngineStep.Finish("lease-stale")
    }

    private fun scheduleRetryCurrent(
        lease: Lease,
        resume: QueueStage,
        reason: String,
        serverRetryAfterMs: Long?,
    ): EngineStep {
        val current = cas.find(lease.recordId) ?: return EngineStep.Finish("gone")
        return scheduleRetry(current, lease, resume, reason, serverRetryAfterMs)
    }

    /** Retries a failed transfer and resets the parts listing before the parts are sent again. */
    fun retryAfterFailedTransfer(
        lease: Lease,
        serverRetryAfterMs: Long?,
        reason: String,
    ): EngineStep {
        val current = cas.find(lease.recordId) ?: return EngineStep.Finish("gone")
        return scheduleRetry(
            current,
            lease,
            QueueStage.TRANSFERRING,
            reason,
            serverRetryAfterMs,
            resetPartsListing = true,
        )
    }

    /** Quarantines with the exact cause. */
    fun quarantine(lease: Lease, text: String): EngineStep {
        // Keeps the failure count and clears the next-attempt time.
        val current = cas.find(lease.recordId) ?: return EngineStep.Finish("gone")
        val next = current.copy(
            stage = QueueStage.QUARANTINED,
            errorText = text,
            nextAttemptAtMillis = null,
        )
        return if (cas.casRelease(lease, next)) EngineStep.Finish("quarantined")
        else EngineStep.Finish("lease-stale")
    }

    /** Auth-blocked status; resumes at upload creation. */
    fun blockAuth(lease: Lease): EngineStep {
        val current = cas.find(lease.recordId) ?: return EngineStep.Finish("gone")
        val next = current.copy(
            stage = QueueStage.BLOCKED_AUTH,
            resumeStage = QueueStage.CREATING_UPLOAD,
            nextAttemptAtMillis = null,
            errorText = "the device credential was rejected or revoked; pair the device again " +
                "from the portal",
        )
        return if (cas.casRelease(lease, next)) EngineStep.Finish("blocked-auth")
        else EngineStep.Finish("lease-stale")
    }

    /** Releases the lease of an item whose drive reached its step budget, for a later cycle. */
    fun releaseStepBudget(lease: Lease): String {
        val current = cas.find(lease.recordId) ?: return "gone"
        // The stage and failure count are unchanged, and the item becomes due immediately.
        val next = current.copy(
            nextAttemptAtMillis = clock.nowMillis(),
            errorText = "upload drive reached its step budget; the lease was released for " +
                "a resumed cycle",
        )
        return if (cas.casRelease(lease, next)) "step-budget" else "lease-stale"
    }

    companion object {
        const val BASE_BACKOFF_MS: Long = 10_000
        /**
         * 5 hours = 18,000,000 ms.
         */
        const val MAX_BACKOFF_MS: Long = 5 * 60L * 60 * 1000
    }
}
