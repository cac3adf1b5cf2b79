/*
 * Serializable pairing of a part number with an etag string.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class CompletedPartDto(val partNumber: Int, val etag: String)
