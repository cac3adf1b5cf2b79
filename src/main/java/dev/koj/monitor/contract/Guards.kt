/*
 * Guards checks and canonicalizes scalar contract values, throwing ContractViolation on any
 * mismatch and otherwise returning the value, sometimes rewritten into a canonical form.
 * Identifiers, codes and nonces are matched against precompiled regexes. Text is NFC-normalized
 * and length-bounded, sizes and part numbers are range-checked, and timestamps are re-rendered as
 * UTC with milliseconds. HTTP URLs are taken apart by hand: scheme, then authority, then host and
 * port, then path and query. The public sets list the allowed enumeration values for callers to
 * test membership against, and nothing here holds mutable state.
 */
package dev.koj.monitor.contract

import java.text.Normalizer
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Shared scalar guards for contract values. */
object Guards {
    /**
     * Only lowercase hex matches, so an uppercase digest is rejected rather than folded.
     */
    private val sha256Regex = Regex("^[0-9a-f]{64}$")
    /**
     * Lowercase only; the version nibble must be 1 to 8 and the variant nibble 8, 9, a or b.
     */
    private val uuidRegex = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
    )
    /**
     * This is exactly a sha256Regex match, a colon and a uuidRegex match, with the same lowercase
     * rules.
     */
    private val idempotencyKeyRegex = Regex(
        "^([0-9a-f]{64}):([0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12})$",
    )
    /**
     * Three groups of four symbols, with I, L, O and U excluded in both cases. Each hyphen is
     * optional on its own, so fully hyphenated, unhyphenated and half-hyphenated forms all match.
     */
    private val pairingCodeRegex = Regex(
        "^[0-9A-HJKMNP-TV-Za-hjkmnp-tv-z]{4}-?[0-9A-HJKMNP-TV-Za-hjkmnp-tv-z]{4}-?[0-9A-HJKMNP-TV-Za-hjkmnp-tv-z]{4}$",
    )
    /**
     * 43 base64url characters carry 258 bits. The final symbol is limited to alphabet indices that
     * are multiples of 4, so its two low bits are zero and the value encodes exactly 32 bytes.
     */
    private val redemptionNonceRegex =
        Regex("^[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]$")
    /**
     * One DNS label of 1 to 63 lowercase characters, not starting or ending with a hyphen; callers
     * lowercase the host first.
     */
    private val hostLabelRegex = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")
    /**
     * Accepts 0 to 255 with no leading zeros, so "01" or "256" fails.
     */
    private val octet = "(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])"
    private val ipv4Regex = Regex("^$octet(?:\\.$octet){3}$")
    /**
     * Checked one character at a time, so a lone '%' passes; escape sequences are not validated.
     */
    private val percentOrPchar = Regex("^[a-zA-Z0-9._~!\$&'()*+,;=:@/%\\-]*$")
    private val queryChar = Regex("^[a-zA-Z0-9._~!\$&'()*+,;=:@/?%\\-]*$")

    val mediaTypes: Set<String> = setOf(
        "audio/flac", "audio/wav", "audio/mpeg", "audio/mp4", "audio/ogg", "audio/opus",
    )
    val uploadSources: Set<String> = setOf("mac", "android", "upload")
    val platforms: Set<String> = setOf("mac", "android")
    val directions: Set<String> = setOf("in", "out", "unknown")
    val channelLayouts: Set<String> = setOf("mono", "split_local_remote", "stereo_mix")
    val uploadStates: Set<String> = setOf("pending", "verifying", "stored", "failed")
    val scopes: Set<String> = setOf("uploads:create", "uploads:manage-own", "devices:self")
    val errorCodes: Set<String> = setOf(
        "invalid_json", "invalid_idempotency_key", "authentication_required", "token_expired",
        "device_revoked", "scope_denied", "not_found", "metadata_conflict",
        "upload_incomplete", "complete_manifest_conflict", "already_stored", "upload_expired",
        "recording_deleted", "file_too_large", "unsupported_media_type", "invalid_metadata",
        "checksum_mismatch", "size_mismatch", "channel_layout_mismatch", "rate_limited",
        "storage_unavailable", "temporarily_unavailable", "invalid_pairing_code",
    )
    val recoveries: Set<String> = setOf(
        "retry", "reauthenticate", "restart_upload", "correct_request", "none",
    )

    fun requireSha256(value: String, field: String): String {
        if (!sha256Regex.matches(value)) {
            throw ContractViolation("$field is not a lowercase sha256 hex digest")
        }
        return value
    }

    fun requireUuid(value: String, field: String): String {
        if (!uuidRegex.matches(value)) {
            throw ContractViolation("$field is not a canonical UUID")
        }
        return value
    }

    fun requireIdempotencyKey(value: String): String {
        if (!idempotencyKeyRegex.matches(value)) {
            throw ContractViolation("idempotency key must be <64 lowercase hex>:<lowercase uuid>")
        }
        return value
    }

    /**
     * Throws if either part is malformed, for example an uppercase digest.
     */
    fun deriveIdempotencyKey(sha256: String, deviceId: String): String =
        requireIdempotencyKey("$sha256:$deviceId")

    fun normalizePairingCode(value: String): String {
        if (!pairingCodeRegex.matches(value)) {
            throw ContractViolation("pairing code has invalid symbols or grouping")
        }
        // The match above guarantees 12 symbols remain after removing hyphens. Locale.ROOT keeps
        // uppercasing independent of the default locale.
        return value.replace("-", "").uppercase(Locale.ROOT)
    }

    fun requireRedemptionNonce(value: String): String {
        if (!redemptionNonceRegex.matches(value)) {
            throw ContractViolation(
                "redemptionNonce must be 43 base64url characters ending in a 6-bit-aligned symbol",
            )
        }
        return value
    }

    /**
     * Normalizing first makes composed and decomposed input count the same. Code points are
     * counted rather than UTF-16 units, so a surrogate pair counts once. Whitespace-only text
     * passes the empty check.
     */
    fun requireNonemptyNfc(value: String, field: String, max: Int): String {
        val nfc = Normalizer.normalize(value, Normalizer.Form.NFC)
        if (nfc.codePointCount(0, nfc.length) > max) {
            throw ContractViolation("$field exceeds $max characters")
        }
        if (nfc.isEmpty()) {
            throw ContractViolation("$field must not be empty")
        }
        return nfc
    }

    /**
     * Null passes through untouched; unlike requireNonemptyNfc, an empty string is accepted.
     */
    fun optionalNfc(value: String?, field: String, max: Int): String? {
        if (value == null) return null
        val nfc = Normalizer.normalize(value, Normalizer.Form.NFC)
        if (nfc.codePointCount(0, nfc.length) > max) {
            throw ContractViolation("$field exceeds $max characters")
        }
        return nfc
    }

    fun requireByteSize(value: Long): Long {
        // 21_474_836_480 is 20 × 1024³ bytes; zero and negative sizes are rejected.
        if (value < 1L || value > 21_474_836_480L) {
            throw ContractViolation("byteSize must be between 1 and 20 GiB")
        }
        return value
    }

    fun requirePartNumber(value: Int): Int {
        // As arithmetic, 1280 parts of 16 MiB each add up exactly to the 20 GiB byteSize cap.
        if (value < 1 || value > 1280) {
            throw ContractViolation("part numbers must be between 1 and 1280")
        }
        return value
    }

    fun normalizeTimestamp(value: String): String {
        // Any parse failure, including a missing offset, is reported as a ContractViolation.
        val parsed = try {
            OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        } catch (error: Exception) {
            throw ContractViolation("timestamp must be RFC 3339 with an offset: $value")
        }
        val instant = parsed.toInstant()
        // The year is checked after conversion to UTC, so a positive offset on an input in the
        // first hour of year 0000 yields UTC year -1 and is rejected.
        val year = instant.atZone(ZoneOffset.UTC).year
        if (year < 0 || year > 9999) {
            throw ContractViolation("UTC year must remain between 0000 and 9999")
        }
        // The output is always UTC with exactly three fraction digits. An offset of +02:00 moves
        // the clock back two hours, and precision finer than milliseconds is dropped.
        return ISO_MILLIS.format(instant)
    }

    /**
     * Expects output of normalizeTimestamp; other input makes Instant.parse throw its own
     * exception, not ContractViolation.
     */
    fun instantOf(normalized: String): Instant = Instant.parse(normalized)

    fun requireHttpUrl(value: String, field: String): String {
        // Rejects space, tab, all controls at or below U+0020, and DEL.
        if (value.any { it <= ' ' || it == '\u007F' }) {
            throw ContractViolation("$field contains whitespace or control characters")
        }
        val schemeSep = value.indexOf("://")
        // Also rejects an empty scheme, where "://" sits at index 0.
        if (schemeSep <= 0) {
            throw ContractViolation("$field must be an absolute HTTP(S) URL")
        }
        val scheme = value.substring(0, schemeSep).lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") {
            throw ContractViolation("$field must use http or https")
        }
        val rest = value.substring(schemeSep + 3)
        val authority: String
        val pathPart: String
        // The authority ends at the first '/', or at the first '?' when there is no slash.
        val firstSlash = rest.indexOf('/')
        if (firstSlash >= 0) {
            authority = rest.substring(0, firstSlash)
            pathPart = rest.substring(firstSlash)
        } else {
            val firstQuery = rest.indexOf('?')
            if (firstQuery >= 0) {
                authority = rest.substring(0, firstQuery)
                pathPart = rest.substring(firstQuery)
            } else {
                authority = rest
                pathPart = ""
            }
        }
        // Any '@' in the authority is refused, whether or not it forms valid userinfo.
        if (authority.contains('@')) {
            throw ContractViolation("$field must not contain userinfo")
        }
        val host: String
        val port: Int?
        if (authority.startsWith("[")) {
            val close = authority.indexOf(']')
            if (close < 0) {
                throw ContractViolation("$field has an unterminated IPv6 host")
            }
            host = authority.substring(0, close + 1)
            val portPart = authority.substring(close + 1)
            port = if (portPart.isEmpty()) {
                null
            } else if (portPart.startsWith(":")) {
                parsePort(portPart.substring(1))
            } else {
                throw ContractViolation("$field has an invalid IPv6 port")
            }
            // Only the character set inside the brackets is checked, not the IPv6 group structure.
            if (!Regex("^\\[[0-9a-fA-F:.]+\\]$").matches(host)) {
                throw ContractViolation("$field has an invalid IPv6 host")
            }
        } else {
            val colon = authority.lastIndexOf(':')
            val slash = authority.indexOf('/')
            if (colon >= 0 && (slash == -1 || slash > colon)) {
                host = authority.substring(0, colon)
                port = parsePort(authority.substring(colon + 1))
            } else {
                host = authority
                port = null
            }
            // A single trailing dot is stripped for checking, so "host.example." is accepted.
            val canonicalHost = host.removeSuffix(".")
            if (canonicalHost.isEmpty()) {
                throw ContractViolation("$field must have a nonempty host")
            }
            // IPv4 literals are dotted-octets and skip the DNS label rules below.
            val isIpv4 = ipv4Regex.matches(canonicalHost)
            if (!isIpv4) {
                if (canonicalHost.length > 253) throw ContractViolation("$field host is too long")
                if (canonicalHost.any { it.isDigit() } &&
                    canonicalHost.matches(Regex("^[0-9.]+\$"))
                ) {
                    throw ContractViolation("$field has an invalid numeric host")
                }
                // Lowercasing first lets uppercase hosts pass. An empty label, as in "a..b", fails
                // the label regex.
                val labels = canonicalHost.lowercase(Locale.ROOT).split(".")
                if (labels.any { !hostLabelRegex.matches(it) }) {
                    throw ContractViolation("$field host labels are invalid")
                }
            }
        }
        // parsePort can yield up to 99999, so this enforces the real limit; port 0 is allowed.
        if (port != null && (port < 0 || port > 65535)) {
            throw ContractViolation("$field port is out of range")
        }
        if (pathPart.isNotEmpty()) {
            // When pathPart begins with '?', the path is empty and only the query is checked.
            val (path, queryFragment) = splitQuery(pathPart)
            if (path.startsWith("/")) {
                path.drop(1).forEach { ch -> if (!isPchar(ch)) {
                    throw ContractViolation("$field path has invalid characters")
                } }
            }
            // '#' is not in either character set, so a fragment after the path or query makes the
            // URL fail.
            queryFragment?.forEach { ch -> if (!isQueryChar(ch)) {
                throw ContractViolation("$field query has invalid characters")
            } }
        }
        // The original string is returned, not a canonical form; scheme case and any trailing host
        // dot are kept.
        return value
    }

    private fun isPchar(ch: Char): Boolean = percentOrPchar.matches(ch.toString())

    private fun isQueryChar(ch: Char): Boolean = queryChar.matches(ch.toString()) || ch == '?'

    private fun splitQuery(part: String): Pair<String, String?> {
        val index = part.indexOf('?')
        // Splits at the first '?'; later '?' characters stay in the query.
        return if (index < 0) Pair(part, null) else part.substring(0, index) to part.substring(index + 1)
    }

    private fun parsePort(value: String): Int {
        // Leading zeros are allowed, so "00080" becomes 80, but an empty port after ':' fails.
        if (!value.matches(Regex("^0*[0-9]{1,5}$"))) {
            throw ContractViolation("invalid port")
        }
        return value.toIntOrNull() ?: throw ContractViolation("invalid port")
    }

    /**
     * uuuu is the proleptic year. withZone(UTC) is what lets an Instant be formatted with these
     * date and time fields.
     */
    private val ISO_MILLIS: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
}
