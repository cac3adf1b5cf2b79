/*
 * Serializable twin of StoredReceipt with the same three fields, so kotlinx.serialization can
 * encode and decode them.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
data class StoredReceiptDto(
    val sha256: String,
    val byteSize: Long,
    val storedAt: String,
)
