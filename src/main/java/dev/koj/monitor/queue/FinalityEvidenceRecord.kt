package dev.koj.monitor.queue

import kotlinx.serialization.Serializable

/**
 * One piece of finality evidence: its [kind], a [detail] summary, and when it
 * was observed.
 */
@Serializable
data class FinalityEvidenceRecord(
    val kind: String,
    val detail: String,
    val observedAtMillis: Long,
)
