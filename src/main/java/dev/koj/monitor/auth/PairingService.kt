/*
 * Redeems a pairing code with the server and commits the returned device credentials. pair
 * normalizes the code, then reuses or creates an attempt (installationId plus nonce) saved in the
 * queue store's settings. It sends the redeem request and maps the ApiResult to a PairOutcome. On
 * success the token coordinator is cleared and asked to commit the credentials. Only when that
 * commit succeeds is the saved attempt emptied and blocked auth uploads reopened through
 * ReauthRecovery. No failure path clears the saved attempt, so a retry with the same code resends
 * the same identifiers.
 */
package dev.koj.monitor.auth

import dev.koj.monitor.contract.ContractViolation
import dev.koj.monitor.contract.Guards
import dev.koj.monitor.contract.PairingRedeemRequestDto
import dev.koj.monitor.contract.Parsers
import dev.koj.monitor.core.EpochClock
import dev.koj.monitor.http.ApiResult
import dev.koj.monitor.http.KojApi
import dev.koj.monitor.queue.QueueStore
import dev.koj.monitor.queue.ReauthRecovery
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/**
 * Redemption flow. A network failure must not lose the pairing attempt: the attempt's
 * installationId + nonce are persisted and a retry with the same code reuses them.
 */
class PairingService(
    private val store: QueueStore,
    private val tokens: TokenCoordinator,
    private val clock: EpochClock,
) {
    private val random = SecureRandom()
    private val reauth = ReauthRecovery(store, clock)

    fun pair(api: KojApi, code: String, name: String): PairOutcome {
        // Normalize first, then reuse the pending attempt only for the SAME code — a different
        // code always gets a fresh installationId/nonce.
        val normalizedCode = try { Guards.normalizePairingCode(code) } catch (v: ContractViolation) {
            return PairOutcome.Failed("the pairing code format is invalid: ${v.message}")
        }
        // A retry with the same normalized code resends the stored installationId and nonce; a
        // different code overwrites the setting with a fresh pair.
        val attempt = pendingAttempt(normalizedCode) ?: freshAttempt(normalizedCode)

        val request = Parsers.encodeRedeemRequest(
            PairingRedeemRequestDto(
                normalizedCode,
                "android",
                name,
                attempt.installationId,
                attempt.nonce,
            )
        )

        return when (val result = api.redeemDevice(request)) {
            is ApiResult.Success -> try {
                val credentials = Parsers.parseDeviceCredentials(result.value)
                // Only once the commit is confirmed is the pending attempt cleared and the
                // blocked uploads reopened.
                tokens.clear()
                // The saved attempt is kept when the commit fails, so the next pair call with the
                // same code reuses it.
                if (!tokens.onPaired(credentials)) {
                    PairOutcome.Failed("the device store could not durably commit the new credentials; nothing was saved for reuse")
                } else {
                    // An empty value clears the attempt: pendingAttempt splits it into a single
                    // part and returns null.
                    store.setSetting(SETTING_PAIRING_ATTEMPT, "")
                    val reopened = reauth.reopenBlockedAuthUploads(credentials.deviceId)
                    PairOutcome.Paired(reopened.size)
                }
            } catch (v: ContractViolation) {
                PairOutcome.Failed("the server returned a credential payload outside the contract: ${v.message}")
            }
            is ApiResult.HttpError -> when (result.error?.code) {
                "invalid_pairing_code" ->
                    PairOutcome.Failed("the pairing code is unknown, expired, consumed or invalidated; create a new one in the portal")
                else -> PairOutcome.Failed("pairing rejected (${result.error?.code ?: result.status}): ${result.error?.message ?: result.rawBody.take(160)}")
            }
            is ApiResult.NetworkFailure -> PairOutcome.Failed("network unavailable during pairing: ${result.reason}")
        }
    }

    private class Attempt(val code: String, val installationId: String, val nonce: String)

    private fun pendingAttempt(normalizedCode: String): Attempt? {
        val raw = store.setting(SETTING_PAIRING_ATTEMPT) ?: return null
        /**
         * limit = 3 keeps any later ':' inside the third part, the nonce; fewer than three parts
         * or a different code yields null.
         */
        val parts = raw.split(':', limit = 3)
        return if (parts.size == 3 && parts[0] == normalizedCode) Attempt(parts[0], parts[1], parts[2]) else null
    }

    private fun freshAttempt(normalizedCode: String): Attempt {
        val installationId = UUID.randomUUID().toString().lowercase()
        // 32 random bytes encode to a 43-character URL-safe Base64 string with no padding.
        val nonceBytes = ByteArray(32).also { random.nextBytes(it) }
        val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes)
        val attempt = Attempt(normalizedCode, installationId, nonce)
        // This is persisted before any network call, so a failed request still leaves the attempt
        // available for a retry.
        store.setSetting(SETTING_PAIRING_ATTEMPT, "${attempt.code}:${attempt.installationId}:${attempt.nonce}")
        return attempt
    }

    companion object {
        private const val SETTING_PAIRING_ATTEMPT = "pairing-attempt"
    }
}
