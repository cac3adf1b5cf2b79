package dev.koj.monitor.queue

import dev.koj.monitor.auth.TokenCoordinator
import dev.koj.monitor.core.EpochClock
import dev.koj.monitor.core.NetworkProbe
import dev.koj.monitor.http.KojApi
import java.io.File
import java.util.UUID

/**
 * The upload pipeline.
 *
 * One [drain] pass: reconciles interrupted leases, deletes the staged files
 * still held by DONE records, then claims a bounded number of eligible records
 * and drives each through the stage machine.
 */
class UploadEngine(
    private val store: QueueStore,
    private val api: () -> KojApi,
    private val tokens: TokenCoordinator,
    private val clock: EpochClock,
    private val random: () -> Double,
    private val network: NetworkProbe,
    private val wifiOnly: () -> Boolean = { false },
    /**
     * Resolves a stored staged path to its file. The default opens the
     * recorded path and returns it only when it is a regular file.
     */
    private val stagedFileResolver: (String) -> File? = { path ->
        File(path).takeIf { it.isFile }
    },
    /** This engine instance's owner id: a fresh random id by default. */
    ownerId: String = "owner-" + UUID.randomUUID().toString(),
    /** How old a lease must be before it counts as stale. Default 15 minutes. */
    leaseStaleMs: Long = LEASE_STALE_MS,
) {
    private val cas = QueueCas(store, clock, ownerId)
    private val terminal = RetryAndTerminal(cas, store, clock, random)
    private val claims = LeaseClaims(cas, store, clock, network, wifiOnly, leaseStaleMs)

    /**
     * The transfer and receipt pipeline stages. [TransferDrive] owns
     * creating/transferring/completing; [ReceiptLifecycle] owns remote
     * verification and cleanup.
     */
    private val transfer = TransferDrive(
        cas = cas,
        api = api,
        terminal = terminal,
        accessToken = ::accessToken,
        stagedFileResolver = stagedFileResolver,
    )
    private val receipts = ReceiptLifecycle(
        cas = cas,
        api = api,
        clock = clock,
        terminal = terminal,
        accessToken = ::accessToken,
        replaceAttempt = transfer::replaceAttempt,
        stagedFileResolver = stagedFileResolver,
    )

    /**
     * One bounded pass. Returns the ordered list of per-item effects, or
     * "idle" when there was nothing to do.
     */
    fun drain(maxItems: Int = 8): List<String> {
        val effects = mutableListOf<String>()
        reconcileInterruptedLeases().forEach { effects += "lease-reclaimed:$it" }
        // DONE records still holding a staged path: delete the resolved file,
        // ignoring any failure.
        store.allQueues()
            .filter { it.stage == QueueStage.DONE && it.stagedPath != null }
            .forEach { record ->
                runCatching { stagedFileResolver(record.stagedPath!!)?.delete() }
            }

        // A single timestamp is used for the whole claimable scan.
        val now = clock.nowMillis()
        // The maxItems limit is applied after the claimable filter, so ineligible records never
        // use up the batch.
        val doables = store.allQueues().filter { claims.claimable(it, now) }.take(maxItems)
        // "idle" only when no lease was reclaimed and nothing is claimable; reclaimed-lease
        // effects alone are still returned.
        if (doables.isEmpty()) return if (effects.isEmpty()) listOf("idle") else effects

        for (candidate in doables) {
            // A failed claim skips the candidate; the rest of the batch is still driven.
            val lease = claims.claim(candidate) ?: continue
            effects += drive(lease)
        }
        return effects
    }

    /** Reconciles leases left behind by an interrupted run. */
    fun reconcileInterruptedLeases(): List<String> =
        claims.reconcileInterrupted(clock.nowMillis())

    /** True when a record was cancelled. */
    fun cancel(id: String): Boolean = claims.cancel(id)

    // ------------------------------------------------------------------
    // Lease + drive loop.
    // ------------------------------------------------------------------

    /**
     * Drives one record step by step until it settles. Each step re-reads the
     * record and continues only while the lease generation is unchanged. On an
     * auth failure the token is refreshed once before the record is blocked.
     */
    private fun drive(lease: Lease): String {
        claims.begin(lease.recordId)
        try {
            var reacquiredOnce = false
            // At most 256 steps per drive; when the budget runs out, the lease is handed to
            // releaseStepBudget rather than driving on.
            repeat(MAX_STEPS) {
                val current = store.findQueue(lease.recordId)
                    ?: return "gone"
                // A missing lease or a changed generation means another claim or a reconcile has
                // taken this record, so the drive stops without touching it.
                if (!current.leased || current.generation != lease.generation) return "lease-stale"
                val step = driveStep(current, lease) ?: return "settled:${current.stage}"
                when (step) {
                    is EngineStep.Continue -> {}
                    is EngineStep.Finish -> return step.effect
                    is EngineStep.AuthFailure -> {
                        // Only one token refresh is tried per drive; a second auth failure blocks
                        // the record instead of refreshing again.
                        if (reacquiredOnce) {
                            // Falls back to a fixed effect string when the block does not come
                            // back as a Finish.
                            return (terminal.blockAuth(lease) as? EngineStep.Finish)?.effect ?: "blocked-auth"
                        }
                        reacquiredOnce = true
                        when (tokens.refresh()) {
                            TokenCoordinator.RefreshOutcome.SENT,
                            TokenCoordinator.RefreshOutcome.REPLAYED -> {
                                // Re-drive under the same lease.
                            }
                            TokenCoordinator.RefreshOutcome.RETRY_LATER -> {
                                // The record is re-read because the failed step may have changed
                                // it, but the retry is scheduled against the stage this step
                                // started from.
                                val fresh = store.findQueue(lease.recordId) ?: return "gone"
                                return (terminal.scheduleRetry(
                                    fresh,
                                    lease,
                                    current.stage,
                                    "credential refresh unavailable",
                                    serverRetryAfterMs = null,
                                ) as? EngineStep.Finish)?.effect ?: "retry-scheduled"
                            }
                            TokenCoordinator.RefreshOutcome.BLOCKED,
                            TokenCoordinator.RefreshOutcome.NOT_PAIRED -> {
                                return (terminal.blockAuth(lease) as? EngineStep.Finish)?.effect ?: "blocked-auth"
                            }
                        }
                    }
                }
            }
            // Step budget exhausted.
            return terminal.releaseStepBudget(lease)
        } finally {
            // Runs on every exit path, including the early returns and any exception from a step.
            claims.end(lease.recordId)
        }
    }

    /**
     * One step of the pipeline, dispatched on the record's current stage.
     * Null for a stage the drive does not handle.
     */
    private fun driveStep(record: QueueRecord, lease: Lease): EngineStep? = when (record.stage) {
        QueueStage.CREATING_UPLOAD -> transfer.creating(record, lease)
        QueueStage.TRANSFERRING -> transfer.transferring(record, lease)
        QueueStage.COMPLETING -> transfer.completing(record, lease)
        QueueStage.VERIFYING_REMOTE -> receipts.verifying(record, lease)
        // STORED and CLEANUP are both handled by the receipt cleanup step.
        QueueStage.STORED, QueueStage.CLEANUP -> receipts.cleanup(record, lease)
        else -> null
    }

    /**
     * The access token for an authenticated call: the current one, or the one
     * after a refresh. Null when no token is available.
     */
    private fun accessToken(): String? {
        // Refresh is attempted only when no current token exists.
        tokens.accessTokenOrNull()?.let { return it }
        return when (tokens.refresh()) {
            TokenCoordinator.RefreshOutcome.SENT,
            TokenCoordinator.RefreshOutcome.REPLAYED,
            -> tokens.accessTokenOrNull()
            else -> null
        }
    }

    companion object {
        const val BASE_BACKOFF_MS: Long = RetryAndTerminal.BASE_BACKOFF_MS
        /**
         * 900,000 ms is 15 minutes.
         */
        const val LEASE_STALE_MS: Long = 900_000L
        /**
         * 5 hours; the base above is 10 seconds.
         */
        const val MAX_BACKOFF_MS: Long = RetryAndTerminal.MAX_BACKOFF_MS

        /** Per-drive step guard against an endless stage loop. */
        private const val MAX_STEPS: Int = 256

        const val PART_BATCH_LIMIT: Int = TransferDrive.PART_BATCH_LIMIT
        /**
         * 30 seconds.
         */
        const val VERIFY_POLL_MS: Long = ReceiptLifecycle.VERIFY_POLL_MS

        /**
         * DONE, QUARANTINED and both blocked stages count as terminal.
         */
        internal val TERMINAL_STAGES: Set<QueueStage> = setOf(
            QueueStage.DONE,
            QueueStage.QUARANTINED,
            QueueStage.BLOCKED_AUTH,
            QueueStage.BLOCKED_PERMISSION,
        )
    }
}
