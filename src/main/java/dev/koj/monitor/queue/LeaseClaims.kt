package dev.koj.monitor.queue

import dev.koj.monitor.core.EpochClock
import dev.koj.monitor.core.NetworkProbe
import dev.koj.monitor.core.NetworkTransport
import java.util.concurrent.ConcurrentHashMap

/**
 * Lease ownership: who may work a queue row, and how a lease dies. Claiming
 * gates on the record's generation and network rules (WiFi-only included)
 * before winning the compare-and-swap; reconciliation reclaims leases this
 * process never started after [leaseStaleMs].
 */
class LeaseClaims(
    private val cas: QueueCas,
    private val store: QueueStore,
    private val clock: EpochClock,
    private val network: NetworkProbe,
    private val wifiOnly: () -> Boolean,
    private val leaseStaleMs: Long,
) {
    /** Lease ids this running process is actually working on. */
    private val activeLeases = ConcurrentHashMap.newKeySet<String>()

    /**
     * Rows begun here are skipped by reconcileInterrupted however old their lease; end lifts that
     * protection.
     */
    fun begin(recordId: String) {
        activeLeases.add(recordId)
    }

    fun end(recordId: String) {
        activeLeases.remove(recordId)
    }

    /** A record is claimable when unleased, non-terminal, and past its attempt time. */
    fun claimable(record: QueueRecord, now: Long): Boolean {
        if (record.leased) return false
        if (record.stage in UploadEngine.TERMINAL_STAGES) return false
        val nextAttempt = record.nextAttemptAtMillis
        // A null attempt time means due now; equal to now also counts as due.
        return nextAttempt == null || nextAttempt <= now
    }

    /**
     * Atomically leases [record]. When the network rules forbid uploading, the
     * record is parked in WAITING_NETWORK instead — callers see null and move on.
     * Returns the lease when won.
     */
    fun claim(record: QueueRecord): Lease? = synchronized(this) {
        // Re-read under the lock. A changed generation means the caller's copy is stale, so the
        // claim is lost.
        val current = store.findQueue(record.id) ?: return null
        if (current.leased || current.generation != record.generation) return null
        val transport = network.current()
        val wifiOnlyNow = wifiOnly()
        // NONE always blocks. With wifiOnly on, only WIFI passes.
        val allowed = transport != NetworkTransport.NONE &&
            (!wifiOnlyNow || transport == NetworkTransport.WIFI)
        if (!allowed) {
            // Already parked rows are not rewritten, so their generation does not climb on every
            // refused claim.
            if (current.stage != QueueStage.WAITING_NETWORK) {
                // RETRY_WAIT carries its own saved resumeStage forward. READY_TO_UPLOAD is saved
                // as CREATING_UPLOAD, as a claim would advance it.
                val resume = if (current.stage == QueueStage.RETRY_WAIT) current.resumeStage
                else if (current.stage == QueueStage.READY_TO_UPLOAD) QueueStage.CREATING_UPLOAD
                else current.stage
                // The result is ignored; if another writer moved the generation, the row is not
                // parked and null is still returned.
                store.compareAndSaveQueue(
                    current.copy(
                        stage = QueueStage.WAITING_NETWORK,
                        resumeStage = resume,
                        generation = current.generation + 1,
                        updatedAtMillis = clock.nowMillis(),
                    ),
                    current.generation,
                )
            }
            return null
        }
        val stage = when (current.stage) {
            // Resume the stage saved when parking or retrying.
            QueueStage.RETRY_WAIT, QueueStage.WAITING_NETWORK ->
                if (current.resumeStage == QueueStage.READY_TO_UPLOAD) QueueStage.CREATING_UPLOAD
                else current.resumeStage
            QueueStage.READY_TO_UPLOAD -> QueueStage.CREATING_UPLOAD
            else -> current.stage
        }
        // Bumping the generation makes any holder of the old one lose its next compare-and-save.
        val leased = current.copy(
            leased = true,
            leaseOwner = cas.ownerId,
            leaseTakenAtMillis = clock.nowMillis(),
            stage = stage,
            generation = current.generation + 1,
            updatedAtMillis = clock.nowMillis(),
        )
        if (!store.compareAndSaveQueue(leased, current.generation)) return null
        return Lease(leased.id, leased.generation)
    }

    /** Releases the lease on [id], bumping its generation. */
    fun cancel(id: String): Boolean {
        val current = store.findQueue(id) ?: return false
        val cancelled = current.copy(
            generation = current.generation + 1,
            leased = false,
            leaseOwner = null,
            leaseTakenAtMillis = null,
            updatedAtMillis = clock.nowMillis(),
        )
        return store.compareAndSaveQueue(cancelled, current.generation)
    }

    /**
     * Reclaims leases this process didn't take: a crash or OS process death
     * leaves them set. Returns the reclaimed record ids.
     */
    fun reconcileInterrupted(now: Long): List<String> {
        val reclaimed = mutableListOf<String>()
        for (record in store.allQueues()) {
            if (!record.leased || record.id in activeLeases) continue
            // Example: leaseStaleMs 60000 and taken at 1000. At now 50000 the age is 49000 and the
            // row is kept; at 61000 it is reclaimed.
            val takenAt = record.leaseTakenAtMillis ?: record.updatedAtMillis
            if (now - takenAt < leaseStaleMs) continue
            val unleased = record.copy(
                leased = false,
                leaseOwner = null,
                leaseTakenAtMillis = null,
                generation = record.generation + 1,
                updatedAtMillis = now,
                errorText = "recovered an interrupted lease from a previous process; resuming this upload",
            )
            // A lost compare-and-save leaves the row leased and unreported.
            if (store.compareAndSaveQueue(unleased, record.generation)) reclaimed += record.id
        }
        return reclaimed
    }
}
