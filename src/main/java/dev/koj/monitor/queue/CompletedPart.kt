/*
 * Serializable record pairing a part number with its etag string.
 */
package dev.koj.monitor.queue

import kotlinx.serialization.Serializable

@Serializable
data class CompletedPart(val partNumber: Int, val etag: String)
