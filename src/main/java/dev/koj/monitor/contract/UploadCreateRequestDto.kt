package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

/**
 * The upload creation request; UploadRequestCodec validates and normalizes it. Only contactLabel
 * and captureSessionId may be absent, and then decode as null.
 */
@Serializable
data class UploadCreateRequestDto(
    val schemaVersion: Int,
    val deviceId: String,
    val source: String,
    val startedAt: String,
    val endedAt: String,
    val app: String,
    val direction: String,
    val contactLabel: String? = null,
    val sha256: String,
    val byteSize: Long,
    val mediaType: String,
    val channelLayout: String,
    val captureSessionId: String? = null,
    val partIndex: Int,
)
