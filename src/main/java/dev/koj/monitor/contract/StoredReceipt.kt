/*
 * Plain, non-serializable record of a sha256 string, a byte size and a storage timestamp string.
 */
package dev.koj.monitor.contract

data class StoredReceipt(
    val sha256: String,
    val byteSize: Long,
    val storedAt: String,
)
