/*
 * Bundles a device's access and refresh tokens, their expiry strings and scopes for serialization.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

/**
 * Expiry fields stay raw strings; nothing here parses or validates them.
 */
@Serializable
data class DeviceCredentials(
    val deviceId: String,
    val accessToken: String,
    val accessExpiresAt: String,
    val refreshToken: String,
    val refreshExpiresAt: String,
    val scopes: List<String>,
)
