/*
 * STAND-IN for the koj server, which can't be had here. Not the real server: a small working
 * replacement of the API that KojApi calls, written from KojApi's calls and the contract classes.
 * It listens on 127.0.0.1, keeps what it receives in a folder it is given, and does the real work:
 * pairing codes, device credentials with rotation, uploads, signed PUT URLs served by itself,
 * verification of the assembled bytes, and receipts.
 */
package dev.koj.monitor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.koj.monitor.contract.ContractJson
import dev.koj.monitor.contract.DeviceCredentialsDto
import dev.koj.monitor.contract.ErrorDetailDto
import dev.koj.monitor.contract.ErrorEnvelopeDto
import dev.koj.monitor.contract.Guards
import dev.koj.monitor.contract.ObservedPartDto
import dev.koj.monitor.contract.PairingCreateRequestDto
import dev.koj.monitor.contract.PairingCreateResponseDto
import dev.koj.monitor.contract.Parsers
import dev.koj.monitor.contract.SignedPartDto
import dev.koj.monitor.contract.StoredReceiptDto
import dev.koj.monitor.contract.TransferDto
import dev.koj.monitor.contract.UploadCompleteRequestDto
import dev.koj.monitor.contract.UploadCreateRequestDto
import dev.koj.monitor.contract.UploadObservedPartsResponseDto
import dev.koj.monitor.contract.UploadPartsRequestDto
import dev.koj.monitor.contract.UploadPartsResponseDto
import dev.koj.monitor.contract.UploadResponseDto
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.KSerializer

class KojServerStub(
    port: Int,
    private val folder: File,
    /** Lifetime of each access token it issues; a setting, so that expiry can be tried. */
    @Volatile var accessLifetimeSeconds: Long = 3600,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private val json = ContractJson.strict
    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)
    private val lock = Any()

    private class Pairing(val id: String, val expiresAt: Instant, var redeemedBy: String? = null, var reply: Reply? = null)
    private class Token(val deviceId: String, val expiresAt: Instant)
    private class Upload(
        val id: String,
        val recordingId: String,
        val deviceId: String,
        val request: UploadCreateRequestDto,
        var attemptId: String,
        var attemptExpiresAt: Instant,
        var state: String = "pending",
        var receipt: StoredReceiptDto? = null,
        var error: ErrorDetailDto? = null,
    )
    private class Reply(val status: Int, val body: String, val etag: String? = null)

    private val pairings = HashMap<String, Pairing>()
    private val revoked = HashSet<String>()
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, String>()
    private val refreshReplies = HashMap<String, Reply>()
    private val uploads = HashMap<String, Upload>()
    private val uploadsByKey = HashMap<String, Upload>()

    init {
        folder.mkdirs()
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    /** Makes a pairing code, as the portal does (also served as POST /api/v1/devices/pairings). */
    fun createPairing(request: PairingCreateRequestDto): PairingCreateResponseDto = synchronized(lock) {
        val code = (1..12).map { CODE_SYMBOLS[random.nextInt(CODE_SYMBOLS.length)] }.joinToString("")
        val pairing = Pairing(uuid(), Instant.now().plusSeconds(600))
        pairings[code] = pairing
        PairingCreateResponseDto(pairing.id, code.chunked(4).joinToString("-"), pairing.expiresAt.toString())
    }

    /** Revokes a device, as the portal does: its tokens answer device_revoked from now on. */
    fun revoke(deviceId: String) = synchronized(lock) { revoked += deviceId }

    /** The assembled bytes of a completed upload. */
    fun storedObject(uploadId: String): File = File(folder, "$uploadId/object")

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes()
            synchronized(lock) { route(exchange, body) }
        } catch (rejected: IllegalArgumentException) {
            // ContractViolation and kotlinx's SerializationException both land here.
            error(400, "invalid_metadata", rejected.message ?: "the request is outside the contract", "correct_request")
        }
        reply.etag?.let { exchange.responseHeaders.add("ETag", it) }
        exchange.responseHeaders.add("Content-Type", "application/json")
        val bytes = reply.body.toByteArray()
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, body: ByteArray): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/').split('/').drop(1)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = String(body)
        if (method == "PUT" && path.size == 4 && path[0] == "signed") return putPart(path, query, body)
        if (path.size < 3 || path[0] != "api" || path[1] != "v1") return error(404, "not_found", "no such resource")
        val rest = path.drop(3)
        when {
            path[2] == "uploads" -> Unit
            path[2] != "devices" -> return error(404, "not_found", "no such resource")
            method == "POST" && rest == listOf("pairings") ->
                return ok(201, PairingCreateResponseDto.serializer(), createPairing(Parsers.parsePairingCreateRequest(text)))
            method == "POST" && rest == listOf("pair") -> return redeem(text)
            method == "POST" && rest == listOf("token", "refresh") -> return refresh(text)
            else -> return error(404, "not_found", "no such resource")
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val token = accessTokens[bearer] ?: return error(401, "authentication_required", "no valid access token", "reauthenticate")
        if (token.deviceId in revoked) return error(401, "device_revoked", "the device was revoked", "reauthenticate")
        if (!Instant.now().isBefore(token.expiresAt)) return error(401, "token_expired", "the access token expired", "reauthenticate")
        if (rest.isEmpty()) {
            return if (method == "POST") create(token.deviceId, exchange.requestHeaders.getFirst("Idempotency-Key"), text)
            else error(404, "not_found", "no such resource")
        }
        val upload = uploads[rest[0]]?.takeIf { it.deviceId == token.deviceId }
            ?: return error(404, "not_found", "no such upload for this device")
        return when {
            method == "GET" && rest.size == 1 -> ok(200, UploadResponseDto.serializer(), status(upload))
            method == "POST" && rest.getOrNull(1) == "parts" -> signParts(upload, decode(UploadPartsRequestDto.serializer(), text))
            method == "GET" && rest.getOrNull(1) == "parts" -> observedParts(upload, query["attemptId"].orEmpty())
            method == "POST" && rest.getOrNull(1) == "attempts" -> replaceAttempt(upload)
            method == "POST" && rest.getOrNull(1) == "complete" -> complete(upload, decode(UploadCompleteRequestDto.serializer(), text))
            else -> error(404, "not_found", "no such resource")
        }
    }

    private fun redeem(text: String): Reply {
        val request = Parsers.parseRedeemRequest(text)
        val pairing = pairings[Guards.normalizePairingCode(request.code)]
        val attempt = "${request.installationId}:${request.redemptionNonce}"
        if (pairing == null || Instant.now().isAfter(pairing.expiresAt) ||
            (pairing.redeemedBy != null && pairing.redeemedBy != attempt)
        ) {
            return error(400, "invalid_pairing_code", "the pairing code is unknown, expired or consumed", "correct_request")
        }
        // The same installation and nonce redeem it again, as the client's retry does.
        pairing.reply?.let { return it }
        pairing.redeemedBy = attempt
        return issue(uuid()).also { pairing.reply = it }
    }

    private fun refresh(text: String): Reply {
        val request = Parsers.parseRefreshRequest(text)
        // A replayed requestId answers what it answered before.
        refreshReplies[request.requestId]?.let { return it }
        val deviceId = refreshTokens[request.refreshToken]
            ?: return error(401, "authentication_required", "unknown or rotated refresh token", "reauthenticate")
        if (deviceId in revoked) return error(401, "device_revoked", "the device was revoked", "reauthenticate")
        refreshTokens.remove(request.refreshToken)
        accessTokens.values.removeIf { it.deviceId == deviceId }
        return issue(deviceId).also { refreshReplies[request.requestId] = it }
    }

    private fun issue(deviceId: String): Reply {
        val now = Instant.now()
        val access = secretToken()
        val refresh = secretToken()
        val accessExpiresAt = now.plusSeconds(accessLifetimeSeconds)
        accessTokens[access] = Token(deviceId, accessExpiresAt)
        refreshTokens[refresh] = deviceId
        val credentials = DeviceCredentialsDto(
            deviceId, access, accessExpiresAt.toString(), refresh, now.plusSeconds(30L * 86400).toString(),
            Guards.scopes.toList(),
        )
        return ok(200, DeviceCredentialsDto.serializer(), credentials)
    }

    private fun create(deviceId: String, key: String?, text: String): Reply {
        val request = Parsers.parseUploadCreateRequest(text)
        if (request.deviceId != deviceId) return error(400, "invalid_metadata", "deviceId is not this device's", "correct_request")
        if (key != "${request.sha256}:$deviceId") {
            return error(400, "invalid_idempotency_key", "the key must be sha256:deviceId", "correct_request")
        }
        uploadsByKey[key]?.let { existing ->
            return if (existing.request == request) ok(200, UploadResponseDto.serializer(), status(existing))
            else error(409, "metadata_conflict", "the key already carries other metadata")
        }
        val upload = Upload(uuid(), uuid(), deviceId, request, uuid(), attemptExpiry())
        uploads[upload.id] = upload
        uploadsByKey[key] = upload
        return ok(201, UploadResponseDto.serializer(), status(upload))
    }

    private fun signParts(upload: Upload, request: UploadPartsRequestDto): Reply {
        attemptProblem(upload, request.attemptId)?.let { return it }
        val count = partCount(upload)
        if (count == 1 || request.partNumbers.any { it !in 1..count }) {
            return error(400, "invalid_metadata", "no such part in this multipart upload", "correct_request")
        }
        val parts = request.partNumbers.map {
            SignedPartDto(it, signedUrl(upload, it), emptyMap(), upload.attemptExpiresAt.toString())
        }
        return ok(200, UploadPartsResponseDto.serializer(), UploadPartsResponseDto(parts))
    }

    private fun observedParts(upload: Upload, attemptId: String): Reply {
        val parts = heldParts(upload.id, attemptId).map { (number, file) -> ObservedPartDto(number, file.length(), sha256(file.readBytes())) }
        return ok(200, UploadObservedPartsResponseDto.serializer(), UploadObservedPartsResponseDto(parts))
    }

    private fun replaceAttempt(upload: Upload): Reply {
        if (upload.state != "pending") return error(409, "already_stored", "the upload was completed")
        File(folder, "${upload.id}/${upload.attemptId}").deleteRecursively()
        upload.attemptId = uuid()
        upload.attemptExpiresAt = attemptExpiry()
        return ok(201, UploadResponseDto.serializer(), status(upload))
    }

    private fun putPart(path: List<String>, query: Map<String, String>, body: ByteArray): Reply {
        val (_, uploadId, attemptId, part) = path
        val expires = query["expires"].orEmpty()
        if (query["sig"] != sign("$uploadId/$attemptId/$part/$expires")) {
            return error(403, "scope_denied", "the URL signature does not match")
        }
        val upload = uploads[uploadId] ?: return error(404, "not_found", "no such upload")
        attemptProblem(upload, attemptId)?.let { return it }
        val target = File(folder, "$uploadId/$attemptId/part-$part")
        target.parentFile.mkdirs()
        target.writeBytes(body)
        return Reply(200, "", sha256(body))
    }

    private fun complete(upload: Upload, request: UploadCompleteRequestDto): Reply {
        if (upload.state != "pending") return error(409, "already_stored", "the upload was completed")
        attemptProblem(upload, request.attemptId)?.let { return it }
        val held = heldParts(upload.id, upload.attemptId)
        if (held.keys != (1..partCount(upload)).toSet()) {
            return error(409, "upload_incomplete", "parts are missing", "retry", retryable = true)
        }
        val manifest = request.parts?.associate { it.partNumber to it.etag }
        if (manifest != null && manifest != held.mapValues { sha256(it.value.readBytes()) }) {
            return error(409, "complete_manifest_conflict", "the manifest does not match the parts held")
        }
        val target = storedObject(upload.id)
        target.outputStream().use { out -> held.toSortedMap().values.forEach { out.write(it.readBytes()) } }
        val size = target.length()
        val digest = sha256(target.readBytes())
        when {
            size != upload.request.byteSize -> fail(upload, "size_mismatch", "the object holds $size bytes")
            digest != upload.request.sha256 -> fail(upload, "checksum_mismatch", "the object's sha256 is $digest")
            else -> {
                upload.state = "stored"
                upload.receipt = StoredReceiptDto(digest, size, Instant.now().toString())
            }
        }
        // The verdict is kept for GET /{id}; completion itself answers that verification runs.
        return ok(200, UploadResponseDto.serializer(), UploadResponseDto("verifying", upload.id, upload.recordingId))
    }

    private fun fail(upload: Upload, code: String, message: String) {
        upload.state = "failed"
        upload.error = ErrorDetailDto(code, message, false, "restart_upload", uuid())
    }

    private fun status(upload: Upload): UploadResponseDto = when (upload.state) {
        "pending" -> UploadResponseDto(
            "pending", upload.id, upload.recordingId, upload.attemptId, upload.attemptExpiresAt.toString(), transfer(upload),
        )
        else -> UploadResponseDto(upload.state, upload.id, upload.recordingId, stored = upload.receipt, error = upload.error)
    }

    private fun transfer(upload: Upload): TransferDto =
        if (upload.request.byteSize <= PART_SIZE) {
            TransferDto(
                "single", "PUT", signedUrl(upload, 1), mapOf("Content-Type" to upload.request.mediaType),
                upload.attemptExpiresAt.toString(),
            )
        } else {
            TransferDto("multipart", partSizeBytes = PART_SIZE, partCount = partCount(upload))
        }

    private fun attemptProblem(upload: Upload, attemptId: String): Reply? =
        if (attemptId != upload.attemptId || Instant.now().isAfter(upload.attemptExpiresAt)) {
            error(410, "upload_expired", "the attempt is no longer current", "restart_upload")
        } else {
            null
        }

    private fun heldParts(uploadId: String, attemptId: String): Map<Int, File> =
        File(folder, "$uploadId/$attemptId").listFiles().orEmpty()
            .associateBy { it.name.removePrefix("part-").toInt() }

    private fun partCount(upload: Upload): Int = ((upload.request.byteSize + PART_SIZE - 1) / PART_SIZE).toInt()

    private fun signedUrl(upload: Upload, part: Int): String {
        val expires = upload.attemptExpiresAt.epochSecond
        val path = "${upload.id}/${upload.attemptId}/$part"
        return "$baseUrl/signed/$path?expires=$expires&sig=${sign("$path/$expires")}"
    }

    private fun sign(value: String): String =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
            .doFinal(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun attemptExpiry(): Instant = Instant.now().plusSeconds(86400)

    private fun secretToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun uuid(): String = UUID.randomUUID().toString()

    private fun <T> decode(serializer: KSerializer<T>, text: String): T = json.decodeFromString(serializer, text)

    private fun <T> ok(status: Int, serializer: KSerializer<T>, value: T) = Reply(status, json.encodeToString(serializer, value))

    private fun error(status: Int, code: String, message: String, recovery: String = "none", retryable: Boolean = false) =
        ok(status, ErrorEnvelopeDto.serializer(), ErrorEnvelopeDto(ErrorDetailDto(code, message, retryable, recovery, uuid())))

    companion object {
        const val PART_SIZE: Long = 16L * 1024 * 1024
        private const val CODE_SYMBOLS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/** Starts the stand-in: arguments are the port (0 = a free one), the folder and the access token lifetime in seconds. */
fun main(args: Array<String>) {
    val server = KojServerStub(
        port = args.getOrNull(0)?.toInt() ?: 0,
        folder = File(args.getOrNull(1) ?: "target/koj-server"),
        accessLifetimeSeconds = args.getOrNull(2)?.toLong() ?: 3600,
    )
    println(server.baseUrl)
    Thread.currentThread().join()
}
