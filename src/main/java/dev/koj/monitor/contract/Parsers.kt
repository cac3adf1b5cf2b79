/*
 * Gathers the contract's parse, validate and encode entry points into one object. Each function
 * forwards its arguments unchanged to UploadResponseParsers, DeviceParsers or UploadRequestCodec
 * and returns that delegate's result. Callers depend only on Parsers, so the object behind any
 * function can change without touching call sites. No state is held here, and any exception thrown
 * by a delegate reaches the caller unchanged.
 */
package dev.koj.monitor.contract

object Parsers {
    /**
     * The text and DTO overloads both yield a TransferPlan, so a TransferDto already decoded
     * inside a larger response converts without going back to text.
     */
    fun parseTransfer(text: String): TransferPlan = UploadResponseParsers.parseTransfer(text)
    fun parseTransfer(value: TransferDto): TransferPlan = UploadResponseParsers.parseTransfer(value)
    fun parseErrorEnvelope(text: String): ErrorDetail = UploadResponseParsers.parseErrorEnvelope(text)
    fun parseUploadStatus(text: String): UploadStatus = UploadResponseParsers.parseUploadStatus(text)
    /**
     * Create, attempt-replacement, pending and complete responses each have their own parser,
     * though all four return UploadStatus.
     */
    fun parseUploadCreateResponse(text: String): UploadStatus = UploadResponseParsers.parseUploadCreateResponse(text)
    fun parseAttemptReplacementResponse(text: String): UploadStatus = UploadResponseParsers.parseAttemptReplacementResponse(text)
    fun parsePendingResponse(text: String): UploadStatus = UploadResponseParsers.parsePendingResponse(text)
    fun parseCompleteResponse(text: String): UploadStatus = UploadResponseParsers.parseCompleteResponse(text)
    fun parsePartsResponse(text: String): List<SignedPart> = UploadResponseParsers.parsePartsResponse(text)
    fun parseObservedPartsResponse(text: String): List<ObservedPart> = UploadResponseParsers.parseObservedPartsResponse(text)

    fun parseDeviceCredentials(text: String): DeviceCredentials = DeviceParsers.parseDeviceCredentials(text)
    /**
     * Mirrors the parseTransfer overloads: already decoded credentials are converted without
     * reparsing text.
     */
    fun parseDeviceCredentials(dto: DeviceCredentialsDto): DeviceCredentials = DeviceParsers.parseDeviceCredentials(dto)
    fun parsePairingCreateResponse(text: String): PairingCreateResponse = DeviceParsers.parsePairingCreateResponse(text)
    fun parsePairingCreateRequest(text: String): PairingCreateRequestDto = DeviceParsers.parsePairingCreateRequest(text)
    fun parseRedeemRequest(text: String): PairingRedeemRequestDto = DeviceParsers.parseRedeemRequest(text)
    /**
     * Returns a PairingRedeemRequestDto, so validation can sit inline between parseRedeemRequest
     * and encodeRedeemRequest.
     */
    fun validateRedeemRequest(dto: PairingRedeemRequestDto): PairingRedeemRequestDto = DeviceParsers.validateRedeemRequest(dto)
    fun encodeRedeemRequest(dto: PairingRedeemRequestDto): String = DeviceParsers.encodeRedeemRequest(dto)
    fun parseRefreshRequest(text: String): DeviceRefreshRequestDto = DeviceParsers.parseRefreshRequest(text)
    fun encodeRefreshRequest(dto: DeviceRefreshRequestDto): String = DeviceParsers.encodeRefreshRequest(dto)

    fun validateUploadCreateRequest(dto: UploadCreateRequestDto): UploadCreateRequestDto =
        UploadRequestCodec.validateUploadCreateRequest(dto)

    fun parseUploadCreateRequest(text: String): UploadCreateRequestDto =
        UploadRequestCodec.parseUploadCreateRequest(text)

    fun encodeUploadCreateRequest(dto: UploadCreateRequestDto): String =
        UploadRequestCodec.encodeUploadCreateRequest(dto)

    fun encodePartsRequest(attemptId: String, partNumbers: List<Int>): String =
        UploadRequestCodec.encodePartsRequest(attemptId, partNumbers)

    /**
     * parts is nullable, and null is handed to UploadRequestCodec as is, which decides how it is
     * encoded.
     */
    fun encodeCompleteRequest(attemptId: String, parts: List<Pair<Int, String>>?): String =
        UploadRequestCodec.encodeCompleteRequest(attemptId, parts)

    /**
     * Takes no arguments, so the request body depends only on UploadRequestCodec.
     */
    fun encodeAttemptsRequest(): String = UploadRequestCodec.encodeAttemptsRequest()
}
