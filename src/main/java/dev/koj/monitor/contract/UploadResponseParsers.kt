/*
 * Turns decoded upload-service responses into checked domain values, throwing ContractViolation
 * whenever a document breaks the expected shape. Each text entry point first runs decodeContract
 * with a serializer. It then passes the DTO through a value-level parser that checks field
 * combinations and builds TransferPlan, ErrorDetail, StoredReceipt or UploadStatus. The
 * endpoint-specific parsers all reuse parseUploadStatus and then add their own state and field
 * requirements. Nothing is shared between calls; each parse works only on its input.
 */
package dev.koj.monitor.contract

/** Whole-document parsers for contract-shaped upload responses. */
object UploadResponseParsers {

    /**
     * The mode string selects the plan variant: "single" needs the single-URL fields and forbids
     * the part fields, "multipart" needs the reverse, and any other mode is rejected.
     */
    fun parseTransfer(value: TransferDto): TransferPlan = when (value.mode) {
        "single" -> {
            if (value.method != "PUT" || value.url == null || value.headers == null ||
                value.urlExpiresAt == null || value.partSizeBytes != null || value.partCount != null) {
                throw ContractViolation(
                    "single transfer requires method PUT, url, headers, urlExpiresAt and no part fields",
                )
            }
            // The method is written as the literal "PUT" because the guard above has already
            // proved it equals that.
            TransferPlan.Single(
                method = "PUT",
                url = Guards.requireHttpUrl(value.url, "transfer.url"),
                headers = value.headers
                    .mapKeys { (name, _) ->
                        if (name.isEmpty()) throw ContractViolation("transfer header name must not be empty")
                        // The key becomes whatever requireNonemptyNfc returns. If two received
                        // names come back as the same key, mapKeys keeps the later entry.
                        Guards.requireNonemptyNfc(name, "transfer header name", 256)
                    }
                    .mapValues { (name, headerValue) ->
                        Guards.requireNonemptyNfc(headerValue, "transfer header $name", 4096)
                    },
                urlExpiresAt = Guards.normalizeTimestamp(value.urlExpiresAt),
            )
        }
        "multipart" -> {
            if (value.method != null || value.url != null || value.headers != null ||
                value.urlExpiresAt != null || value.partSizeBytes == null || value.partCount == null) {
                throw ContractViolation(
                    "multipart transfer requires partSizeBytes and partCount and no single fields",
                )
            }
            // Every multipart part is exactly 16777216 bytes (16 MiB). With the 1280-part cap this
            // allows at most 21474836480 bytes per upload.
            if (value.partSizeBytes != 16777216L) {
                throw ContractViolation("partSizeBytes must be 16777216")
            }
            // Both bounds are inclusive: a partCount of 1 or 1280 passes, and 0 or 1281 is
            // rejected.
            if (value.partCount !in 1..1280) {
                throw ContractViolation("partCount must be between 1 and 1280")
            }
            TransferPlan.Multipart(value.partSizeBytes, value.partCount)
        }
        else -> throw ContractViolation("transfer mode must be single or multipart")
    }

    /**
     * Decodes the text as a bare transfer object, then applies the same mode rules as the DTO
     * overload.
     */
    fun parseTransfer(text: String): TransferPlan =
        parseTransfer(decodeContract(text, TransferDto.serializer()))

    /**
     * Checks run in a fixed order: code, recovery, requestId, message, retryAfterMs. The first
     * failing check decides which ContractViolation is raised.
     */
    fun parseError(value: ErrorDetailDto): ErrorDetail {
        if (value.code !in Guards.errorCodes) throw ContractViolation("unknown error code ${value.code}")
        if (value.recovery !in Guards.recoveries) {
            throw ContractViolation("unknown recovery ${value.recovery}")
        }
        Guards.requireUuid(value.requestId, "error.requestId")
        // The message is only checked here. ErrorDetail receives value.message as it was received,
        // not the value this call returns.
        Guards.requireNonemptyNfc(value.message, "error.message", 4096)
        // A null retryAfterMs is allowed and zero is allowed; only values below zero are rejected.
        if (value.retryAfterMs != null && value.retryAfterMs < 0L) {
            throw ContractViolation("retryAfterMs must not be negative")
        }
        return ErrorDetail(
            code = value.code,
            message = value.message,
            retryable = value.retryable,
            recovery = value.recovery,
            requestId = value.requestId.lowercase(),
            retryAfterMs = value.retryAfterMs,
        )
    }

    fun parseErrorEnvelope(text: String): ErrorDetail =
        parseError(decodeContract(text, ErrorEnvelopeDto.serializer()).error)

    fun parseReceipt(value: StoredReceiptDto): StoredReceipt = StoredReceipt(
        sha256 = Guards.requireSha256(value.sha256, "stored.sha256"),
        byteSize = Guards.requireByteSize(value.byteSize),
        storedAt = Guards.normalizeTimestamp(value.storedAt),
    )

    /**
     * Checks that the receipt and error match the state string, then builds the status. build
     * parses the ids, expiry and transfer the same way for every state, so a transfer is accepted
     * alongside any state.
     */
    private fun statusShape(
        dto: UploadResponseDto,
        receipt: StoredReceipt?,
        error: ErrorDetail?,
    ): UploadStatus {
        // Only `stored` may carry a receipt and only `failed` may carry an error.
        fun build(
            state: RemoteUploadState,
            withReceipt: StoredReceipt?,
            withError: ErrorDetail?,
        ) = UploadStatus(
            state = state,
            uploadId = requireCanonicalUuid(dto.uploadId),
            recordingId = requireCanonicalUuid(dto.recordingId),
            attemptId = dto.attemptId?.let(::requireCanonicalUuid),
            expiresAt = dto.expiresAt?.let { Guards.normalizeTimestamp(it) },
            transfer = dto.transfer?.let { parseTransfer(it) },
            receipt = withReceipt,
            error = withError,
        )
        // State table: pending and verifying carry neither a receipt nor an error, stored needs a
        // receipt and no error, and failed needs an error and no receipt.
        return when (dto.state) {
            "pending" -> {
                if (receipt != null || error != null) {
                    throw ContractViolation("pending upload must carry no stored receipt or error")
                }
                build(RemoteUploadState.PENDING, null, null)
            }
            "verifying" -> {
                if (receipt != null || error != null) {
                    throw ContractViolation("verifying upload must carry no stored receipt or error")
                }
                build(RemoteUploadState.VERIFYING, null, null)
            }
            "stored" -> {
                if (receipt == null || error != null) {
                    throw ContractViolation("stored upload requires a matching receipt and no error")
                }
                build(RemoteUploadState.STORED, receipt, null)
            }
            "failed" -> {
                if (error == null || receipt != null) {
                    throw ContractViolation("failed upload requires an error and no stored receipt")
                }
                build(RemoteUploadState.FAILED, null, error)
            }
            else -> throw ContractViolation("state must be pending, verifying, stored or failed")
        }
    }

    fun parseUploadStatus(text: String): UploadStatus {
        // Decoding comes before any field check, so text that fails to decode never reaches the
        // parsers below.
        val dto = decodeContract(text, UploadResponseDto.serializer())
        // The nested receipt and error are parsed before statusShape looks at the state. A
        // malformed error therefore fails even when the state would have rejected its presence
        // anyway.
        return statusShape(
            dto = dto,
            receipt = dto.stored?.let { parseReceipt(it) },
            error = dto.error?.let { parseError(it) },
        )
    }

    /**
     * Only a pending result must include attemptId, transfer and expiresAt. A create response in
     * any other valid state is returned as parsed.
     */
    fun parseUploadCreateResponse(text: String): UploadStatus = parseUploadStatus(text).also {
        if (it.state == RemoteUploadState.PENDING &&
            (it.attemptId == null || it.transfer == null || it.expiresAt == null)
        ) {
            throw ContractViolation("pending create response requires attemptId, expiresAt and transfer")
        }
    }

    fun parseAttemptReplacementResponse(text: String): UploadStatus =
        parseUploadStatus(text).also {
            // Unlike parsePendingResponse, this check does not require expiresAt.
            if (it.state != RemoteUploadState.PENDING || it.attemptId == null || it.transfer == null) {
                throw ContractViolation("attempt replacement must return a pending attempt with a transfer")
            }
        }

    /**
     * State is checked before the fields, so a wrong state is reported even when fields are also
     * missing.
     */
    fun parsePendingResponse(text: String): UploadStatus = parseUploadStatus(text).also {
        if (it.state != RemoteUploadState.PENDING) {
            throw ContractViolation("pending response must have state pending")
        }
        if (it.attemptId == null || it.expiresAt == null || it.transfer == null) {
            throw ContractViolation("pending response requires attemptId, expiresAt and transfer")
        }
    }

    fun parseCompleteResponse(text: String): UploadStatus = parseUploadStatus(text).also {
        if (it.state != RemoteUploadState.VERIFYING) {
            throw ContractViolation("complete response must have state verifying")
        }
    }

    fun parsePartsResponse(text: String): List<SignedPart> {
        val dto = decodeContract(text, UploadPartsResponseDto.serializer())
        // Accepts between 1 and 100 signed parts. An empty list and a list of 101 both fail.
        if (dto.parts.isEmpty() || dto.parts.size > 100) {
            throw ContractViolation("parts response must hold 1 to 100 parts")
        }
        return dto.parts.map { part ->
            SignedPart(
                partNumber = Guards.requirePartNumber(part.partNumber),
                url = Guards.requireHttpUrl(part.url, "signed part url"),
                // Header names are validated but kept as received.
                headers = part.headers.mapValues { (name, headerValue) ->
                    Guards.requireNonemptyNfc(name, "part header name", 256)
                    // The value returned by the check becomes the header value, while the name
                    // stays as it was received.
                    Guards.requireNonemptyNfc(headerValue, "part header value", 4096)
                },
                urlExpiresAt = Guards.normalizeTimestamp(part.urlExpiresAt),
            )
        }
    }

    fun parseObservedPartsResponse(text: String): List<ObservedPart> {
        val dto = decodeContract(text, UploadObservedPartsResponseDto.serializer())
        // An empty list is accepted here. The upper bound of 1280 matches the largest partCount a
        // multipart transfer allows.
        if (dto.parts.size > 1280) {
            throw ContractViolation("observed parts may not exceed 1280")
        }
        return dto.parts.map {
            // The part number is only checked. ObservedPart stores it.partNumber as received, not
            // the value this call returns.
            Guards.requirePartNumber(it.partNumber)
            ObservedPart(
                partNumber = it.partNumber,
                byteSize = Guards.requireByteSize(it.byteSize),
                etag = Guards.requireNonemptyNfc(it.etag, "etag", 1024),
            )
        }
    }
}
