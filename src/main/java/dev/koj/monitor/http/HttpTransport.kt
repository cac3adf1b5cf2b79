package dev.koj.monitor.http

import java.io.File

/**
 * Minimal transport seam.
 * "No HTTP response" surfaces as [TransportFailure].
 */
interface HttpTransport {
    /** JSON request. Bearer token, if any, is already in [headers]. */
    fun json(method: String, url: String, headers: Map<String, String>, body: String?): HttpReply

    /**
     * PUT a byte range of [file] (offset..offset+length) to a presigned URL.
     * 2xx is success (ETag in [HttpReply.etag]); HTTP status never throws — only
     * transport failure throws [TransportFailure].
     */
    @Throws(TransportFailure::class)
    fun putFile(url: String, headers: Map<String, String>, file: File, offset: Long, length: Long): HttpReply
}
