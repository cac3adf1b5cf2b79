package dev.koj.monitor.http

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSink

/**
 * The [HttpTransport] backed by OkHttp, using its default certificate validation.
 *
 * A staged file is streamed from disk by seeking to the requested range instead of loading it into
 * memory; the content length is known up front from the declared range.
 */
class OkHttpTransport(
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(300, TimeUnit.SECONDS)
        .build(),
) : HttpTransport {

    override fun json(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
    ): HttpReply {
        val requestBody = body?.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(url)
            .apply {
                headers.forEach { (name, value) -> header(name, value) }
                // OkHttp's put and post need a non-null body, so a missing body becomes an empty
                // one. Other methods pass null, which OkHttp rejects for methods that require a
                // body.
                when (method) {
                    "PUT" -> put(requestBody ?: RequestBody.EMPTY)
                    "POST" -> post(requestBody ?: RequestBody.EMPTY)
                    "GET" -> get()
                    else -> method(method, requestBody)
                }
            }
            .build()
        return execute(request)
    }

    @Throws(TransportFailure::class)
    override fun putFile(
        url: String,
        headers: Map<String, String>,
        file: File,
        offset: Long,
        length: Long,
    ): HttpReply {
        // Refuse a declared range the staged file no longer covers.
        if (offset + length > file.length()) {
            throw TransportFailure("staged file shrank below the declared range")
        }

        val body = object : RequestBody() {
            override fun contentType(): MediaType? = null
            // The exact declared length lets OkHttp send Content-Length instead of chunked
            // encoding, so writeTo must write exactly this many bytes.
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                // The file is reopened on every writeTo call, so a repeated write reads again from
                // offset.
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(offset)
                    val buffer = ByteArray(64 * 1024)
                    var remaining = length
                    while (remaining > 0) {
                        // Each read is capped at 64 KiB and never runs past the range. For
                        // example, length 100000 reads 65536 and then 34464.
                        val read = raf.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                        // A negative count is end of file before the range was filled, reported
                        // with the absolute offset reached.
                        if (read < 0) {
                            throw IOException(
                                "staged file ended early at offset ${offset + length - remaining}",
                            )
                        }
                        sink.write(buffer, 0, read)
                        remaining -= read
                    }
                }
            }
        }

        val request = Request.Builder()
            .url(url)
            .put(body)
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build()
        return execute(request)
    }

    private fun execute(request: Request): HttpReply {
        return try {
            // The body is read fully into a string before use closes the response.
            okHttpClient.newCall(request).execute().use { response ->
                HttpReply(
                    response.code,
                    response.body?.string().orEmpty(),
                    response.header("ETag"),
                    response.retryAfter(),
                )
            }
        } catch (failure: IOException) {
            // Any connection-level or read failure surfaces as a TransportFailure.
            throw TransportFailure(failure.message ?: failure.javaClass.simpleName)
        }
    }

    /**
     * Only the integer-seconds form is parsed. The HTTP-date form, text or a negative value all
     * yield null.
     */
    private fun Response.retryAfter(): Long? {
        val raw = header("Retry-After") ?: return null
        val seconds = raw.trim().toLongOrNull() ?: return null
        return seconds.takeIf { it >= 0 }
    }
}
