/*
 * Serializable counterpart of PairingCreateResponse; expiresAt stays a raw string and is not
 * parsed here.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class PairingCreateResponseDto(
    val pairingId: String,
    val code: String,
    val expiresAt: String,
)
