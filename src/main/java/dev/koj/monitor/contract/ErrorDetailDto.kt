/*
 * Serializable error report with retry hints.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDetailDto(
    val code: String,
    val message: String,
    val retryable: Boolean,
    val recovery: String,
    val requestId: String,
    val retryAfterMs: Long? = null,
)
