/*
 * Keeps a device's stored credentials and rotates them with a write-ahead refresh: a pending
 * request id is saved before the refresh call, so a later attempt within two minutes resends that
 * same id. Each query reloads from persistence, and accessTokenOrNull, markBlocked and refresh run
 * under one lock. Contract violations, a changed device id and most HTTP errors set the terminal
 * blocked flag. Status 429, 5xx and network failures return RETRY_LATER instead.
 */
package dev.koj.monitor.auth

import dev.koj.monitor.contract.ContractViolation
import dev.koj.monitor.contract.DeviceCredentials
import dev.koj.monitor.contract.Guards
import dev.koj.monitor.contract.Parsers
import dev.koj.monitor.core.EpochClock
import dev.koj.monitor.http.ApiResult
import dev.koj.monitor.http.KojApi

/** Coordinates device token refresh; rotation is write-ahead. */
class TokenCoordinator(
    private val persistence: CredentialPersistence,
    private val api: () -> KojApi,
    private val clock: EpochClock,
    private val uuid: () -> String,
) {
    /**
     * refresh calls markBlocked while holding this lock, which works because JVM monitors are
     * reentrant.
     */
    private val refreshLock = Any()

    fun snapshotOrNull(): CredentialSnapshot? = persistence.load()
    fun blocked(): Boolean = persistence.load()?.blocked == true
    fun paired(): Boolean = persistence.load() != null

    /** Null when unpaired, blocked or once the access token has expired. */
    fun accessTokenOrNull(): String? = synchronized(refreshLock) {
        val snap = persistence.load() ?: return null
        if (snap.blocked) return null
        val exp = Guards.instantOf(Guards.normalizeTimestamp(snap.credentials.accessExpiresAt))
            .toEpochMilli()
        // An expiry equal to the current millisecond already counts as expired.
        return if (clock.nowMillis() < exp)
            snap.credentials.accessToken else null
    }

    fun markBlocked(): Boolean = synchronized(refreshLock) {
        // With nothing stored this reports success. Otherwise it drops any pending refresh and
        // returns whether the save succeeded.
        val snap = persistence.load() ?: return true
        persistence.save(snap.copy(pending = null, blocked = true))
    }

    /**
     * A newly paired device restarts at generation 0.
     */
    fun onPaired(credentials: DeviceCredentials): Boolean =
        persistence.save(CredentialSnapshot(credentials, generation = 0))

    fun clear(): Boolean = persistence.clear()

    enum class RefreshOutcome { SENT, REPLAYED, RETRY_LATER, BLOCKED, NOT_PAIRED }

    fun accessExpiresAtMillis(): Long? = snapshotOrNull()?.let {
        Guards.instantOf(Guards.normalizeTimestamp(it.credentials.accessExpiresAt)).toEpochMilli()
    }

    fun refresh(): RefreshOutcome = synchronized(refreshLock) {
        val snap = persistence.load() ?: return RefreshOutcome.NOT_PAIRED
        if (snap.blocked) return RefreshOutcome.BLOCKED
        // Captured before branching so a success can report REPLAYED.
        val replay = snap.pending != null
        val pendingSnapshot = if (snap.pending != null) {
            val age = clock.nowMillis() - snap.pending.startedAtMillis
            // A pending refresh is resent only when 0 ≤ age < 120000 ms. An attempt started 119999
            // ms ago replays; 120000 ms, or a negative age after the clock moves back, blocks.
            if (age !in 0L until 120_000L) {
                persistence.save(snap.copy(pending = null, blocked = true)) // replay expired ⇒ explicit blocked
                return RefreshOutcome.BLOCKED
            }
            snap
        } else {
            // Write-ahead: persist pending BEFORE the rotating request.
            val updated = snap.copy(
                pending = PendingRefresh(uuid(), snap.generation, clock.nowMillis())
            )
            // If the pending record can't be saved, nothing is sent, so no rotation happens
            // without an id to replay.
            if (!persistence.save(updated)) return RefreshOutcome.RETRY_LATER
            updated
        }
        val pending = pendingSnapshot.pending ?: return RefreshOutcome.BLOCKED
        return when (val result = try {
            api().refreshDevice(snap.credentials.refreshToken, pending.requestId)
        } catch (e: ContractViolation) {
            markBlocked()
            return RefreshOutcome.BLOCKED
        }) {
            is ApiResult.Success -> {
                val fresh = try {
                    val parsed = Parsers.parseDeviceCredentials(result.value)
                    // Credentials for a different device are never stored.
                    if (parsed.deviceId != snap.credentials.deviceId) {
                        markBlocked()
                        return RefreshOutcome.BLOCKED
                    }
                    parsed
                } catch (e: ContractViolation) {
                    markBlocked(); return RefreshOutcome.BLOCKED
                }
                // Generation rises by one and pending clears in the same save. If the save fails,
                // the earlier pending record stays for a replay.
                val saved = CredentialSnapshot(fresh, snap.generation + 1, pending = null,
                    blocked = false)
                if (persistence.save(saved))
                    if (replay) RefreshOutcome.REPLAYED else RefreshOutcome.SENT
                else RefreshOutcome.RETRY_LATER
            }
            is ApiResult.HttpError -> {
                // 401 or device_revoked/token_expired/authentication_required ⇒ terminal block.
                val code = result.error?.code
                when {
                    result.status == 401 || code == "device_revoked" ||
                        code == "token_expired" || code == "authentication_required" -> {
                        markBlocked(); RefreshOutcome.BLOCKED
                    }
                    // Checked after the blocking case, so a 401 carrying rate_limited still
                    // blocks. Any other status or code also blocks.
                    result.status == 429 || result.status >= 500 ||
                        code == "rate_limited" || code == "temporarily_unavailable" ->
                        RefreshOutcome.RETRY_LATER
                    else -> { markBlocked(); RefreshOutcome.BLOCKED }
                }
            }
            is ApiResult.NetworkFailure -> RefreshOutcome.RETRY_LATER
        }
    }
}
