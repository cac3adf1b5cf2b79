/*
 * Error details with retry guidance; retryAfterMs must be passed explicitly, even when null.
 */
package dev.koj.monitor.contract

data class ErrorDetail(
    val code: String,
    val message: String,
    val retryable: Boolean,
    val recovery: String,
    val requestId: String,
    val retryAfterMs: Long?,
)
