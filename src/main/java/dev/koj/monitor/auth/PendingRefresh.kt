package dev.koj.monitor.auth

import kotlinx.serialization.Serializable

/**
 * Durable refresh-pending state. The [requestId] identifies the in-flight refresh request.
 */
@Serializable
data class PendingRefresh(
    val requestId: String,
    val generation: Long,
    val startedAtMillis: Long,
)
