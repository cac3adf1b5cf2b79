package dev.koj.monitor.queue

/** Finality answer for one evidence set. */
enum class FinalityVerdict {
    /**
     * Reordering these constants changes their ordinal and compareTo results.
     */
    FINAL,
    AWAITING_FINALITY,
    UNSUPPORTED,
    BLOCKED,
}
