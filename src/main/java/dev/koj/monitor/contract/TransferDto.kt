/*
 * Serializable transfer description in which only mode is required; single-request details and
 * multipart part sizing are optional.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class TransferDto(
    val mode: String,
    val method: String? = null,
    val url: String? = null,
    val headers: Map<String, String>? = null,
    val urlExpiresAt: String? = null,
    val partSizeBytes: Long? = null,
    val partCount: Int? = null,
)
