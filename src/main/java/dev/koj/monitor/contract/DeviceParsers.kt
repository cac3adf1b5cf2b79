/*
 * Decodes and validates the pairing and device-credential contract messages, throwing
 * ContractViolation where its own checks fail. Each text parser runs decodeContract with the
 * matching serializer, then checks fields through Guards and requireCanonicalUuid. Redeem and
 * refresh requests share one validate method between parsing and encoding, so sent and received
 * JSON meet the same rules.
 */
package dev.koj.monitor.contract

object DeviceParsers {
    fun parseDeviceCredentials(text: String): DeviceCredentials {
        val dto = decodeContract(text, DeviceCredentialsDto.serializer())
        // Both tokens are checked only for emptiness; their content is passed through unchanged.
        if (dto.accessToken.isEmpty() || dto.refreshToken.isEmpty()) throw ContractViolation("tokens must not be empty")
        val scopes = dto.scopes.toSet()
        // Converting to a set exposes duplicates: a two-item list with equal items gives a set of
        // size 1 against 2 and is rejected, and four distinct scopes fail the limit of 3.
        if (scopes.size != dto.scopes.size || scopes.size > 3 || scopes.isEmpty()) {
            throw ContractViolation("scopes must be 1 to 3 unique known scopes")
        }
        if (!Guards.scopes.containsAll(scopes)) throw ContractViolation("unknown scope requested")
        // Scopes are returned sorted, so the same scopes given in any input order end up in one
        // order.
        return DeviceCredentials(
            requireCanonicalUuid(dto.deviceId),
            dto.accessToken,
            Guards.normalizeTimestamp(dto.accessExpiresAt),
            dto.refreshToken,
            Guards.normalizeTimestamp(dto.refreshExpiresAt),
            dto.scopes.sorted(),
        )
    }

    // Encodes to JSON first so the same strict decoding and checks apply.
    fun parseDeviceCredentials(dto: DeviceCredentialsDto): DeviceCredentials =
        parseDeviceCredentials(ContractJson.strict.encodeToString(DeviceCredentialsDto.serializer(), dto))

    fun parsePairingCreateResponse(text: String): PairingCreateResponse {
        val dto = decodeContract(text, PairingCreateResponseDto.serializer())
        return PairingCreateResponse(requireCanonicalUuid(dto.pairingId), Guards.normalizePairingCode(dto.code), Guards.normalizeTimestamp(dto.expiresAt))
    }

    /**
     * Validation runs inside also, so the decoded dto is returned only if platform and name pass.
     */
    fun parsePairingCreateRequest(text: String): PairingCreateRequestDto = decodeContract(text, PairingCreateRequestDto.serializer()).also {
        if (it.platform !in Guards.platforms) throw ContractViolation("platform must be mac or android")
        Guards.requireNonemptyNfc(it.name, "name", 128)
    }

    fun parseRedeemRequest(text: String): PairingRedeemRequestDto = validateRedeemRequest(decodeContract(text, PairingRedeemRequestDto.serializer()))

    fun encodeRedeemRequest(dto: PairingRedeemRequestDto): String = ContractJson.strict.encodeToString(PairingRedeemRequestDto.serializer(), validateRedeemRequest(dto))

    fun parseRefreshRequest(text: String): DeviceRefreshRequestDto = validateRefreshRequest(decodeContract(text, DeviceRefreshRequestDto.serializer()))

    fun encodeRefreshRequest(dto: DeviceRefreshRequestDto): String = ContractJson.strict.encodeToString(DeviceRefreshRequestDto.serializer(), validateRefreshRequest(dto))

    fun validateRedeemRequest(dto: PairingRedeemRequestDto): PairingRedeemRequestDto {
        if (dto.platform !in Guards.platforms) throw ContractViolation("platform must be mac or android")
        // normalizePairingCode is called only for its checks; the dto is returned with its code as
        // received.
        Guards.requireNonemptyNfc(dto.name, "name", 128); requireCanonicalUuid(dto.installationId); Guards.requireRedemptionNonce(dto.redemptionNonce); Guards.normalizePairingCode(dto.code)
        return dto
    }

    fun validateRefreshRequest(dto: DeviceRefreshRequestDto): DeviceRefreshRequestDto {
        if (dto.refreshToken.isEmpty()) throw ContractViolation("refreshToken must not be empty")
        requireCanonicalUuid(dto.requestId)
        return dto
    }
}
