/*
 * Holds one part's signed URL, request headers and URL expiry time.
 */
package dev.koj.monitor.contract

data class SignedPart(val partNumber: Int, val url: String, val headers: Map<String, String>, val urlExpiresAt: String)
