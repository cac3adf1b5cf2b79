package dev.koj.monitor.contract

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class ContractRulesTest {
    private fun rejects(vararg calls: () -> Any?) =
        calls.forEachIndexed { index, call -> assertThrows("case $index", ContractViolation::class.java) { call() } }

    private val sha = "ab".repeat(32)
    private val uuid = "11111111-2222-4333-8444-555555555555"

    @Test
    fun timestampsAreNormalizedToUtcMillisAndNeedAnOffsetAndAFourDigitYear() {
        assertEquals("2026-01-02T08:00:00.123Z", Guards.normalizeTimestamp("2026-01-02T10:00:00.123456+02:00"))
        rejects({ Guards.normalizeTimestamp("2026-01-02T10:00:00") }, { Guards.normalizeTimestamp("9999-12-31T23:00:00-02:00") })
    }

    @Test
    fun uuidsPairingCodesAndNoncesFollowTheirShapes() {
        assertEquals("ABCDEFGHJKMN", Guards.normalizePairingCode("abcd-efghjkmn"))
        assertEquals("a".repeat(42) + "w", Guards.requireRedemptionNonce("a".repeat(42) + "w"))
        rejects(
            { Guards.requireUuid("ABCDEF01-2222-4333-8444-555555555555", "id") }, { Guards.requireUuid("11111111-2222-0333-8444-555555555555", "id") },
            { Guards.normalizePairingCode("ABCD-EFGH-JKMI") }, { Guards.normalizePairingCode("ABCD--EFGHJKMN") },
            { Guards.requireRedemptionNonce("a".repeat(42) + "b") }, { Guards.requireRedemptionNonce("a".repeat(44)) },
            { Guards.deriveIdempotencyKey(sha.uppercase(), uuid) },
        )
    }

    @Test
    fun urlsAreCheckedButReturnedUnchanged() {
        listOf("https://Example.com.:8443/a/b?x=1?y", "http://127.0.0.1:00080", "http://[::1]:80/p", "https://s.example/a%20b?sig=x%2Fy").forEach {
            assertEquals(it, Guards.requireHttpUrl(it, "url"))
        }
        listOf(
            "ftp://x.org", "https://user@x.org", "https://x.org:99999", "https://x.org:", "https://ex ample.org",
            "https://-bad.org", "https://1.2.3.999", "https://[::1", "https://x.org/a<b", "https://.", "//x.org",
        ).forEach { url -> rejects({ Guards.requireHttpUrl(url, "url") }) }
    }

    @Test
    fun transferModesAreExclusive() {
        val single = TransferDto("single", "PUT", "https://s.example/p", mapOf("Content-Type" to "audio/mp4"), "2026-01-01T00:00:00Z")
        assertEquals("2026-01-01T00:00:00.000Z", (Parsers.parseTransfer(single) as TransferPlan.Single).urlExpiresAt)
        assertEquals(TransferPlan.Multipart(16777216, 1280), Parsers.parseTransfer(TransferDto("multipart", partSizeBytes = 16777216, partCount = 1280)))
        rejects(
            { Parsers.parseTransfer(single.copy(method = "put")) }, { Parsers.parseTransfer(single.copy(partCount = 1)) },
            { Parsers.parseTransfer(TransferDto("multipart", partSizeBytes = 8388608, partCount = 2)) },
            { Parsers.parseTransfer(TransferDto("multipart", partSizeBytes = 16777216, partCount = 0)) },
            { Parsers.parseTransfer(TransferDto("multipart", url = "https://s.example", partSizeBytes = 16777216, partCount = 2)) },
            { Parsers.parseTransfer("""{"mode":"stream"}""") },
        )
    }

    @Test
    fun uploadStatesCarryOnlyTheirOwnReceiptOrError() {
        val ids = """"uploadId":"$uuid","recordingId":"$uuid""""
        val receipt = """"stored":{"sha256":"$sha","byteSize":10,"storedAt":"2026-01-01T00:00:00+01:00"}"""
        val error = """"error":{"code":"checksum_mismatch","message":"m","retryable":false,"recovery":"none","requestId":"$uuid"}"""
        assertEquals("2025-12-31T23:00:00.000Z", Parsers.parseUploadStatus("""{"state":"stored",$ids,$receipt}""").receipt!!.storedAt)
        assertEquals("checksum_mismatch", Parsers.parseUploadStatus("""{"state":"failed",$ids,$error}""").error!!.code)
        rejects(
            { Parsers.parseUploadStatus("""{"state":"stored",$ids}""") },
            { Parsers.parseUploadStatus("""{"state":"pending",$ids,$error}""") },
            { Parsers.parseUploadStatus("""{"state":"failed",$ids}""") },
            { Parsers.parseUploadStatus("""{"state":"done",$ids}""") },
            { Parsers.parseUploadStatus("""{"state":"pending",$ids,"extra":1}""") },
            { Parsers.parseUploadStatus("""{"state":"stored",$ids,${receipt.replace(sha, sha.uppercase())}}""") },
            { Parsers.parseUploadCreateResponse("""{"state":"pending",$ids}""") },
            { Parsers.parseCompleteResponse("""{"state":"pending",$ids}""") },
            { Parsers.parseErrorEnvelope("{${error.replace("checksum_mismatch", "teapot")}}") },
            { Parsers.parseErrorEnvelope("{${error.replace("\"requestId\"", "\"retryAfterMs\":-1,\"requestId\"")}}") },
        )
    }

    @Test
    fun partRequestsAndCompletionManifestsAreOrderedAndBounded() {
        assertFalse(Parsers.encodeCompleteRequest(uuid, null).contains("parts"))
        assertEquals("""{"attemptId":"$uuid","parts":[{"partNumber":1,"etag":"a"},{"partNumber":3,"etag":"b"}]}""", Parsers.encodeCompleteRequest(uuid, listOf(1 to "a", 3 to "b")))
        rejects(
            { Parsers.encodeCompleteRequest(uuid, emptyList()) }, { Parsers.encodeCompleteRequest(uuid, listOf(1 to "a", 3 to "b", 2 to "c")) },
            { Parsers.encodeCompleteRequest(uuid, listOf(2 to "a", 2 to "b")) }, { Parsers.encodeCompleteRequest(uuid, listOf(1 to "")) },
            { Parsers.encodePartsRequest(uuid, listOf(3, 3)) }, { Parsers.encodePartsRequest(uuid, (1..101).toList()) },
            { Parsers.encodePartsRequest(uuid, listOf(1281)) }, { Parsers.parsePartsResponse("""{"parts":[]}""") },
            { Parsers.parseObservedPartsResponse("""{"parts":[{"partNumber":0,"byteSize":1,"etag":"e"}]}""") },
        )
    }

    @Test
    fun uploadCreateRequestsAreValidatedAndNormalized() {
        val request = UploadCreateRequestDto(
            1, uuid, "android", "2026-01-01T10:00:00+02:00", "2026-01-01T10:00:00+02:00", "Re\u0301corder", "unknown",
            null, sha, 10, "audio/mp4", "mono", null, 0,
        )
        val parsed = Parsers.parseUploadCreateRequest(Parsers.encodeUploadCreateRequest(request))
        assertEquals(listOf("2026-01-01T08:00:00.000Z", "R\u00e9corder"), listOf(parsed.startedAt, parsed.app))
        val json = Parsers.encodeUploadCreateRequest(request)
        rejects(
            { Parsers.encodeUploadCreateRequest(request.copy(endedAt = "2026-01-01T07:59:59Z")) },
            { Parsers.encodeUploadCreateRequest(request.copy(schemaVersion = 2)) },
            { Parsers.encodeUploadCreateRequest(request.copy(mediaType = "audio/aac")) },
            { Parsers.encodeUploadCreateRequest(request.copy(partIndex = -1)) },
            { Parsers.encodeUploadCreateRequest(request.copy(byteSize = 0)) },
            { Parsers.parseUploadCreateRequest(json.replace("\"byteSize\":10", "\"byteSize\":\"10\"")) },
        )
    }

    @Test
    fun deviceCredentialsNeedUniqueKnownScopes() {
        fun credentials(scopes: String) =
            """{"deviceId":"$uuid","accessToken":"a","accessExpiresAt":"2026-01-01T00:00:00Z","refreshToken":"r","refreshExpiresAt":"2026-01-01T00:00:00Z","scopes":[$scopes]}"""
        assertEquals(listOf("devices:self", "uploads:create"), Parsers.parseDeviceCredentials(credentials("\"uploads:create\",\"devices:self\"")).scopes)
        rejects({ Parsers.parseDeviceCredentials(credentials("\"devices:self\",\"devices:self\"")) }, { Parsers.parseDeviceCredentials(credentials("\"admin\"")) }, { Parsers.parseDeviceCredentials(credentials("")) })
    }
}
