/*
 * Wraps an HttpTransport with fixed-base JSON calls to the coordination API and presigned
 * byte-range PUTs, turning every outcome into an ApiResult. Endpoint methods build a path and
 * body, go through postJson or get into send, which maps a 2xx reply to Success and any other
 * status to HttpError with the parsed error envelope and a retry delay, while a thrown
 * TransportFailure becomes NetworkFailure. Typed endpoints then pass the body through a Parsers
 * function via parse. Only the trimmed base URL is held, so calls need no particular order.
 */
package dev.koj.monitor.http

import dev.koj.monitor.contract.ContractViolation
import dev.koj.monitor.contract.DeviceRefreshRequestDto
import dev.koj.monitor.contract.ErrorDetail
import dev.koj.monitor.contract.ObservedPart
import dev.koj.monitor.contract.Parsers
import dev.koj.monitor.contract.SignedPart
import dev.koj.monitor.contract.UploadStatus

import java.io.File

/**
 * Fixed-base HTTP client for the koj coordination API and presigned uploads.
 * HTTP error statuses are returned as [ApiResult.HttpError] with the parsed
 * envelope; only transport failures become [ApiResult.NetworkFailure].
 */
class KojApi(private val baseUrl: String, private val transport: HttpTransport) {

    private val base = baseUrl.trimEnd('/')

    /**
     * Pairing and the refresh call below pass a null bearer, so they carry no Authorization
     * header.
     */
    fun redeemDevice(requestJson: String): ApiResult<String> =
        postJson("/api/v1/devices/pair", requestJson, bearer = null)

    fun refreshDevice(refreshToken: String, requestId: String): ApiResult<String> =
        postJson(
            "/api/v1/devices/token/refresh",
            Parsers.encodeRefreshRequest(DeviceRefreshRequestDto(refreshToken, requestId)),
            bearer = null,
        )

    /**
     * The idempotency key travels as a header through extraHeaders, not in the JSON body.
     */
    fun createUpload(metadataJson: String, idempotencyKey: String, accessToken: String): ApiResult<UploadStatus> =
        postJson("/api/v1/uploads", metadataJson, accessToken, mapOf("Idempotency-Key" to idempotencyKey))
            .parse(Parsers::parseUploadCreateResponse)

    fun uploadStatus(uploadId: String, accessToken: String): ApiResult<UploadStatus> =
        get("/api/v1/uploads/$uploadId", accessToken).parse(Parsers::parseUploadStatus)

    fun replaceAttempt(uploadId: String, accessToken: String): ApiResult<UploadStatus> =
        postJson("/api/v1/uploads/$uploadId/attempts", Parsers.encodeAttemptsRequest(), accessToken)
            .parse(Parsers::parseAttemptReplacementResponse)

    fun requestParts(uploadId: String, attemptId: String, partNumbers: List<Int>, accessToken: String): ApiResult<List<SignedPart>> =
        postJson("/api/v1/uploads/$uploadId/parts", Parsers.encodePartsRequest(attemptId, partNumbers), accessToken)
            .parse(Parsers::parsePartsResponse)

    fun observedParts(uploadId: String, attemptId: String, accessToken: String): ApiResult<List<ObservedPart>> =
        get("/api/v1/uploads/$uploadId/parts?attemptId=$attemptId", accessToken)
            .parse(Parsers::parseObservedPartsResponse)

    /**
     * A null parts list is handed to encodeCompleteRequest unchanged.
     */
    fun complete(uploadId: String, attemptId: String, parts: List<Pair<Int, String>>?, accessToken: String): ApiResult<UploadStatus> =
        postJson("/api/v1/uploads/$uploadId/complete", Parsers.encodeCompleteRequest(attemptId, parts), accessToken)
            .parse(Parsers::parseCompleteResponse)

    /** Presigned part upload. No Authorization header is ever added. */
    fun putPresigned(url: String, headers: Map<String, String>, file: File, offset: Long, length: Long): ApiResult<String?> =
        try {
            val reply = transport.putFile(url, headers, file, offset, length)
            // Success may hold a null ETag when the reply had no ETag header.
            if (reply.status in 200..299) ApiResult.Success(reply.status, reply.etag)
            else ApiResult.HttpError(reply.status, parseErrorOrNull(reply.body), effectiveRetryMs(reply), reply.body)
        } catch (failure: TransportFailure) {
            ApiResult.NetworkFailure(failure.reason)
        }

    private fun postJson(path: String, body: String, bearer: String?, extraHeaders: Map<String, String> = emptyMap()): ApiResult<String> {
        // extraHeaders go in last, so a key such as Content-Type passed there replaces the default
        // set above.
        val headers = buildMap {
            put("Content-Type", "application/json")
            if (bearer != null) put("Authorization", "Bearer $bearer")
            putAll(extraHeaders)
        }
        return send("POST", "$base$path", headers, body)
    }

    private fun get(path: String, bearer: String?): ApiResult<String> {
        val headers = buildMap { if (bearer != null) put("Authorization", "Bearer $bearer") }
        return send("GET", "$base$path", headers, null)
    }

    private fun send(method: String, url: String, headers: Map<String, String>, body: String?): ApiResult<String> =
        try {
            val reply = transport.json(method, url, headers, body)
            // The range is inclusive, so 204 with an empty body is still Success.
            if (reply.status in 200..299) {
                ApiResult.Success(reply.status, reply.body)
            } else {
                ApiResult.HttpError(reply.status, parseErrorOrNull(reply.body), effectiveRetryMs(reply), reply.body)
            }
        } catch (failure: TransportFailure) {
            ApiResult.NetworkFailure(failure.reason)
        }

    /**
     * HttpError and NetworkFailure pass through unchanged, since ApiResult<Nothing> already fits
     * any T.
     */
    private inline fun <T> ApiResult<String>.parse(parser: (String) -> T): ApiResult<T> = when (this) {
        is ApiResult.Success -> try {
            ApiResult.Success(status, parser(value))
        } catch (violation: ContractViolation) {
            // The status here is the original 2xx one, error and retry are null, and rawBody holds
            // the violation message rather than the reply body.
            ApiResult.HttpError(status, null, null, "contract violation: ${violation.message}")
        }
        is ApiResult.HttpError -> this
        is ApiResult.NetworkFailure -> this
    }

    /**
     * Any exception, such as one from a body that is not an envelope, yields null.
     */
    private fun parseErrorOrNull(body: String): ErrorDetail? = try {
        Parsers.parseErrorEnvelope(body)
    } catch (e: Exception) {
        null
    }

    private fun effectiveRetryMs(reply: HttpReply): Long? {
        val fromEnvelope = parseErrorOrNull(reply.body)?.retryAfterMs
        val fromHeader = reply.retryAfterSeconds?.times(1_000)
        // The larger delay wins; envelope 1500 ms and header 2 s give 2000 ms, and with neither
        // present the result is null.
        return listOfNotNull(fromEnvelope, fromHeader).maxOrNull()
    }
}
