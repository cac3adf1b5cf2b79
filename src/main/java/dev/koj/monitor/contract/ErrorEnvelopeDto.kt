/*
 * Serializable wrapper that nests one ErrorDetailDto under the key "error".
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
public data class ErrorEnvelopeDto(
    val error: ErrorDetailDto,
)
