/*
 * Serializable request pairing one attempt identifier with a list of integer part numbers.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class UploadPartsRequestDto(
    val attemptId: String,
    val partNumbers: List<Int>,
)
