/*
 * Serializable pairing-create request holding two plain strings: a platform and a name.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class PairingCreateRequestDto(
    val platform: String,
    val name: String,
)
