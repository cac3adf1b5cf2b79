package dev.koj.monitor.core

/** The wall clock as epoch milliseconds. */
fun interface EpochClock {
    fun nowMillis(): Long
}
