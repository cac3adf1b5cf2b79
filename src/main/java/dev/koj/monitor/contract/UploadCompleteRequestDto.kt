/*
 * Request body with an attempt id; parts may be absent, decoding to null.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class UploadCompleteRequestDto(
    val attemptId: String,
    val parts: List<CompletedPartDto>? = null,
)
