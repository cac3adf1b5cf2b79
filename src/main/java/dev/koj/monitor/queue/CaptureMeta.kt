/*
 * Serializable capture metadata whose timestamps are kept as strings and whose size is a Long byte
 * count.
 */
package dev.koj.monitor.queue

import kotlinx.serialization.Serializable

@Serializable
data class CaptureMeta(
    val app: String,
    val startedAt: String,
    val endedAt: String,
    val mediaType: String,
    val channelLayout: String,
    val sha256: String,
    val byteSize: Long,
)
