/*
 * Holds an upload's state and IDs, with optional transfer, stored-receipt and error details, for
 * kotlinx.serialization.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

/**
 * Null-defaulted fields may be absent from decoded input.
 */
@Serializable
data class UploadResponseDto(
  val state: String,
  val uploadId: String,
  val recordingId: String,
  val attemptId: String? = null,
  val expiresAt: String? = null,
  val transfer: TransferDto? = null,
  val stored: StoredReceiptDto? = null,
  val error: ErrorDetailDto? = null,
)
