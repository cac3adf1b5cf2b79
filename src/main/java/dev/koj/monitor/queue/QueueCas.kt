/*
 * Wraps the store's compare-and-save for queue records written under a lease: each write expects
 * the lease's generation. Leased saves keep that generation, and release advances it, which ends
 * the lease's ability to write.
 */
package dev.koj.monitor.queue

import dev.koj.monitor.core.EpochClock

class QueueCas(
    private val store: QueueStore,
    private val clock: EpochClock,
    val ownerId: String,
) {
    fun find(id: String): QueueRecord? = store.findQueue(id)

    /**
     * Stamps this owner and the current time but leaves the generation unchanged, so later saves
     * under the same lease still match.
     */
    fun persistLeased(lease: Lease, next: QueueRecord): Boolean =
        store.compareAndSaveQueue(
            next.copy(
                leaseOwner = ownerId,
                leaseTakenAtMillis = clock.nowMillis(),
                generation = lease.generation,
                updatedAtMillis = clock.nowMillis(),
            ),
            expectedGeneration = lease.generation,
        )

    /**
     * A failed save ends the engine step with reason lease-stale instead of continuing.
     */
    fun persistLeasedContinue(lease: Lease, next: QueueRecord): EngineStep =
        if (persistLeased(lease, next)) EngineStep.Continue else EngineStep.Finish("lease-stale")

    // Releasing the lease bumps the generation and clears the lease fields.
    fun casRelease(lease: Lease, next: QueueRecord): Boolean =
        store.compareAndSaveQueue(
            next.copy(
                generation = lease.generation + 1,
                leased = false,
                leaseOwner = null,
                leaseTakenAtMillis = null,
                updatedAtMillis = clock.nowMillis(),
            ),
            expectedGeneration = lease.generation,
        )
}
