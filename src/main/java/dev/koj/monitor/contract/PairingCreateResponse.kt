/*
 * Holds a pairing id, code and expiry string with no serialization annotation; its fields match
 * PairingCreateResponseDto one for one.
 */
package dev.koj.monitor.contract

data class PairingCreateResponse(
    val pairingId: String,
    val code: String,
    val expiresAt: String,
)
