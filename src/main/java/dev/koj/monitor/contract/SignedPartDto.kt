/*
 * Serializable record pairing a part number with its URL, a header map and the URL's expiry
 * string.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class SignedPartDto(
    val partNumber: Int,
    val url: String,
    val headers: Map<String, String>,
    val urlExpiresAt: String,
)
