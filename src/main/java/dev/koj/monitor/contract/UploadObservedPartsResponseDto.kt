/*
 * Serializable response body whose only field is a list of ObservedPartDto values.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class UploadObservedPartsResponseDto(
    val parts: List<ObservedPartDto>,
)
