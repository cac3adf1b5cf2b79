package dev.koj.monitor.queue

/** Proof that one owner won the CAS claim for this generation. */
data class Lease(val recordId: String, val generation: Long)
