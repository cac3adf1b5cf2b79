/*
 * Response body listing signed parts for an upload.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class UploadPartsResponseDto(
    val parts: List<SignedPartDto>,
)
