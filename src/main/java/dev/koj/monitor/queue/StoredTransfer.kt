package dev.koj.monitor.queue

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Persisted description of a queued transfer: either a single upload URL with
 * its headers and expiry, or a multipart layout given by part size and count.
 */
@Serializable
sealed class StoredTransfer {

    /**
     * The "single" serial name is stored as the type discriminator, so renaming it breaks decoding
     * of already-queued transfers.
     */
    @Serializable
    @SerialName("single")
    data class Single(
        val url: String,
        val headers: Map<String, String>,
        val urlExpiresAt: String,
    ) : StoredTransfer()

    /**
     * The "multipart" serial name must stay stable for the same reason.
     */
    @Serializable
    @SerialName("multipart")
    data class Multipart(
        val partSizeBytes: Long,
        val partCount: Int,
    ) : StoredTransfer()
}
