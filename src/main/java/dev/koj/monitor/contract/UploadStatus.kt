package dev.koj.monitor.contract

/** A pending, verifying, stored or failed upload. */
data class UploadStatus(
    val state: RemoteUploadState,
    val uploadId: String,
    val recordingId: String,
    val attemptId: String?,
    val expiresAt: String?,
    val transfer: TransferPlan?,
    val receipt: StoredReceipt?,
    val error: ErrorDetail?,
)
