/*
 * Serializable record of one observed part, with its number, byte size (Long) and etag.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class ObservedPartDto(
    val partNumber: Int,
    val byteSize: Long,
    val etag: String,
)
