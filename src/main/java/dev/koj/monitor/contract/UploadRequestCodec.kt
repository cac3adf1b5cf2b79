/*
 * Checks upload lifecycle requests and converts them between Kotlin DTOs and JSON, throwing
 * ContractViolation when a field is rejected. Create requests go through
 * validateUploadCreateRequest and then normalizeForWire on both the parse path and the encode
 * path, so both paths produce the same canonical form. Parsing decodes the text twice: first as a
 * raw JSON tree to reject quoted numbers, then into the DTO. The parts and completion encoders
 * check counts, uniqueness and order, then lowercase the attempt id.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Encode and decode boundary for the upload creation and multipart
 * lifecycle DTOs. Every write validates before serializing.
 */
object UploadRequestCodec {
    /**
     * Validate an outbound create request and return it unchanged.
     */
    fun validateUploadCreateRequest(dto: UploadCreateRequestDto): UploadCreateRequestDto {
        // Any other version, such as 0 or 2, is rejected before the remaining fields are checked.
        if (dto.schemaVersion != 1) {
            throw ContractViolation("schemaVersion must be exactly 1")
        }
        requireCanonicalUuid(dto.deviceId)
        if (!Guards.uploadSources.contains(dto.source)) {
            throw ContractViolation("source must be mac, android or upload")
        }
        // Both timestamps are normalized before they are compared, using the same function that
        // normalizeForWire later applies.
        val startedAt = Guards.normalizeTimestamp(dto.startedAt)
        val endedAt = Guards.normalizeTimestamp(dto.endedAt)
        // Equal instants pass; only an endedAt strictly earlier than startedAt is rejected.
        if (Guards.instantOf(endedAt).isBefore(Guards.instantOf(startedAt))) {
            throw ContractViolation("endedAt must be at or after startedAt")
        }
        Guards.requireNonemptyNfc(dto.app, "app", 128)
        if (!Guards.directions.contains(dto.direction)) {
            throw ContractViolation("direction must be in, out or unknown")
        }
        Guards.optionalNfc(dto.contactLabel, "contactLabel", 256)
        Guards.requireSha256(dto.sha256, "sha256")
        Guards.requireByteSize(dto.byteSize)
        if (!Guards.mediaTypes.contains(dto.mediaType)) {
            throw ContractViolation("mediaType is not on the allowlist")
        }
        if (!Guards.channelLayouts.contains(dto.channelLayout)) {
            throw ContractViolation("channelLayout must be mono, split_local_remote or stereo_mix")
        }
        dto.captureSessionId?.let { requireCanonicalUuid(it) }
        if (dto.partIndex < 0) {
            throw ContractViolation("partIndex must be zero-based")
        }
        return dto
    }

    /**
     * Decode, validate and canonicalize a create request.
     */
    fun parseUploadCreateRequest(text: String): UploadCreateRequestDto {
        // The first pass reads the text as a generic tree only to inspect the raw number fields;
        // the second pass decodes it into the DTO.
        val root = decodeContract(text, JsonElement.serializer())
        // A root that is not an object skips these checks and is left to the typed decode below.
        if (root is JsonObject) {
            requireNumericPrimitive(root, "schemaVersion")
            requireNumericPrimitive(root, "byteSize")
            requireNumericPrimitive(root, "partIndex")
        }
        return normalizeForWire(
            validateUploadCreateRequest(
                decodeContract(text, UploadCreateRequestDto.serializer()),
            ),
        )
    }

    /**
     * kotlinx.serialization numeric-field deserialization accepts
     * quoted strings ("1234"), so require a true numeric primitive
     * before decoding.
     */
    private fun requireNumericPrimitive(root: JsonObject, field: String) {
        // An absent field is not an error here; the typed decode decides whether the field is
        // required.
        val element = root[field] ?: return
        if (element !is JsonPrimitive || element.isString) {
            throw ContractViolation("$field must be a JSON number")
        }
    }

    /**
     * Validate, canonicalize and encode a create request.
     */
    fun encodeUploadCreateRequest(dto: UploadCreateRequestDto): String {
        return ContractJson.strict.encodeToString(
            UploadCreateRequestDto.serializer(),
            normalizeForWire(validateUploadCreateRequest(dto)),
        )
    }

    /**
     * Re-emit a decoded create request in canonical wire form:
     * normalized timestamps, NFC strings, lowercase device id.
     */
    fun normalizeForWire(dto: UploadCreateRequestDto): UploadCreateRequestDto {
        // Only these five fields are rewritten, and every other field is carried over by copy
        // unchanged. No other field is validated here, so callers validate first.
        return dto.copy(
            deviceId = dto.deviceId.lowercase(),
            startedAt = Guards.normalizeTimestamp(dto.startedAt),
            endedAt = Guards.normalizeTimestamp(dto.endedAt),
            app = Guards.requireNonemptyNfc(dto.app, "app", 128),
            contactLabel = Guards.optionalNfc(dto.contactLabel, "contactLabel", 256),
        )
    }

    /**
     * Validate and encode a fetch-parts request.
     */
    fun encodePartsRequest(attemptId: String, partNumbers: List<Int>): String {
        requireCanonicalUuid(attemptId)
        // For example, an empty list or a list of 101 numbers is rejected, while lists of 1 or 100
        // pass.
        if (partNumbers.isEmpty() || partNumbers.size > 100) {
            throw ContractViolation("parts request must hold 1 to 100 part numbers")
        }
        // Comparing the set size with the list size catches repeats: [3, 3] gives a set of 1
        // against a list of 2.
        if (partNumbers.toSet().size != partNumbers.size) {
            throw ContractViolation("part numbers must be unique")
        }
        for (partNumber in partNumbers) {
            Guards.requirePartNumber(partNumber)
        }
        return ContractJson.strict.encodeToString(
            UploadPartsRequestDto.serializer(),
            UploadPartsRequestDto(attemptId.lowercase(), partNumbers),
        )
    }

    /**
     * Validate and encode a completion request; a null parts list is
     * passed through without a manifest check.
     */
    fun encodeCompleteRequest(attemptId: String, parts: List<Pair<Int, String>>?): String {
        requireCanonicalUuid(attemptId)
        // A null parts list stays null and is encoded without any per-part or manifest check.
        val wireParts = parts?.map { (partNumber, etag) ->
            Guards.requirePartNumber(partNumber)
            CompletedPartDto(partNumber, Guards.requireNonemptyNfc(etag, "etag", 1024))
        }
        if (wireParts != null) {
            // Unlike a null list, an empty list is rejected.
            if (wireParts.isEmpty() || wireParts.size > 1280) {
                throw ContractViolation("completion manifest must hold 1 to 1280 parts")
            }
            // Requiring each number to be greater than the one before checks order and uniqueness
            // together: [1, 3, 3] fails at index 2.
            for (index in 1 until wireParts.size) {
                if (wireParts[index].partNumber <= wireParts[index - 1].partNumber) {
                    throw ContractViolation("completion manifest parts must be ordered with unique numbers")
                }
            }
        }
        return ContractJson.strict.encodeToString(
            UploadCompleteRequestDto.serializer(),
            UploadCompleteRequestDto(attemptId.lowercase(), wireParts),
        )
    }

    /**
     * Encode the upload attempts request.
     */
    fun encodeAttemptsRequest(): String {
        // The request takes no arguments, so the singleton object itself is encoded.
        return ContractJson.strict.encodeToString(
            UploadAttemptsRequestDto.serializer(),
            UploadAttemptsRequestDto,
        )
    }
}
