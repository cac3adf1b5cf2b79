package dev.koj.monitor.http

/**
 * Non-2xx replies keep their body so the error envelope can be parsed.
 */
data class HttpReply(
    val status: Int,
    val body: String,
    /** ETag response header, if present. */
    val etag: String?,
    /** Retry-After response header in seconds, if present. */
    val retryAfterSeconds: Long?,
)
