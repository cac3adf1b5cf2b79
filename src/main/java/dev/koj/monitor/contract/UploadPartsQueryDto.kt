/*
 * Serializable query carrying a single attempt identifier string and nothing else.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class UploadPartsQueryDto(
    val attemptId: String,
)
