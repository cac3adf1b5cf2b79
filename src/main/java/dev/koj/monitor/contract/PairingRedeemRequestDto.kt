/*
 * Serializable request body carrying a pairing code plus the redeeming installation's platform,
 * name, id and nonce.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class PairingRedeemRequestDto(
    val code: String,
    val platform: String,
    val name: String,
    val installationId: String,
    val redemptionNonce: String,
)
