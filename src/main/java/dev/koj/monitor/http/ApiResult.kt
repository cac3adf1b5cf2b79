package dev.koj.monitor.http

import dev.koj.monitor.contract.ErrorDetail

/** Outcome of an HTTP operation. */
sealed class ApiResult<out T> {
    /**
     * Holds any 2xx status with its decoded value; a body that fails parsing becomes HttpError
     * instead.
     */
    data class Success<T>(val status: Int, val value: T) : ApiResult<T>()
    /** Non-2xx HTTP status. [error]/[retryAfterMs] parsed if the body was an envelope. */
    data class HttpError(
        val status: Int,
        val error: ErrorDetail?,
        val retryAfterMs: Long?,
        val rawBody: String,
    ) : ApiResult<Nothing>()
    /** No HTTP response at all; [reason] comes from the [TransportFailure]. */
    data class NetworkFailure(val reason: String) : ApiResult<Nothing>()
}
