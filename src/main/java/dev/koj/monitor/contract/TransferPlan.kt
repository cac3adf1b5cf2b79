/*
 * Sealed result that holds either one request's method, URL, headers and expiry, or multipart part
 * size and count.
 */
package dev.koj.monitor.contract

sealed class TransferPlan {
    data class Single(
        val method: String,
        val url: String,
        val headers: Map<String, String>,
        val urlExpiresAt: String,
    ) : TransferPlan()

    data class Multipart(
        val partSizeBytes: Long,
        val partCount: Int,
    ) : TransferPlan()
}
