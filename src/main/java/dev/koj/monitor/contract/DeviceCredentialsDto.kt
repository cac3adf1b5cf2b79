/*
 * Serializable wire shape for device credentials, which DeviceParsers decodes and validates.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCredentialsDto(
    val deviceId: String, val accessToken: String, val accessExpiresAt: String, val refreshToken: String, val refreshExpiresAt: String, val scopes: List<String>
)
