package dev.koj.monitor.core

/** [EpochClock] over the system wall clock. */
class SystemEpochClock : EpochClock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
