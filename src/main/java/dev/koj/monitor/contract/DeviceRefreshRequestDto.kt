/*
 * Serializable request body carrying a refresh token and a request identifier.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRefreshRequestDto(
    val refreshToken: String,
    val requestId: String,
)
