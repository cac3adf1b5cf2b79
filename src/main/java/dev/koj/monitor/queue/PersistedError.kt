/*
 * Serializable form of a queue error, with whether and when retrying is allowed.
 */
package dev.koj.monitor.queue

import kotlinx.serialization.Serializable

@Serializable
data class PersistedError(
    val code: String,
    val message: String,
    val retryable: Boolean,
    val recovery: String,
    val retryAfterMs: Long?,
)
