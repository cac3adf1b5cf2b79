package dev.koj.monitor.contract

/** An observed upload part: number, size and etag. */
data class ObservedPart(val partNumber: Int, val byteSize: Long, val etag: String)
