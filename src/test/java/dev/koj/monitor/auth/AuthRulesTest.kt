package dev.koj.monitor.auth

import dev.koj.monitor.ScriptedApi
import dev.koj.monitor.ScriptedApi.Companion.credentials
import dev.koj.monitor.auth.TokenCoordinator.RefreshOutcome
import dev.koj.monitor.contract.Parsers
import dev.koj.monitor.queue.InMemoryQueueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class AuthRulesTest {
    private var now = 1_000_000L
    private var ids = 0
    private val server = ScriptedApi()
    private val persistence = InMemoryCredentialPersistence()
    private val tokens = TokenCoordinator(persistence, { server.api }, { now }, { "00000000-0000-4000-8000-%012d".format(++ids) })
    private val snapshot = CredentialSnapshot(Parsers.parseDeviceCredentials(credentials()))

    @Before
    fun forgetLedger() = ConfirmedEnvelopeLedger.forgetForTests()

    @Test
    fun aTamperedOrForeignEnvelopeLoadsAsNoSnapshot() {
        val target = MapKeyValueTarget()
        assertTrue(EncryptedCredentialPersistence(target, InMemoryGcmCipher()).save(snapshot))
        ConfirmedEnvelopeLedger.forgetForTests()
        assertNull(EncryptedCredentialPersistence(target, InMemoryGcmCipher()).load())
        val cipher = InMemoryGcmCipher()
        EncryptedCredentialPersistence(target, cipher).save(snapshot)
        target.get("credential-snapshot")!!.let { it[it.size - 1] = (it.last() + 1).toByte() }
        ConfirmedEnvelopeLedger.forgetForTests()
        assertNull(EncryptedCredentialPersistence(target, cipher).load())
    }

    @Test
    fun theLedgerAnswersAfterTheFirstLoadAndKeepsTheLastConfirmedWrite() {
        val target = MapKeyValueTarget()
        val cipher = InMemoryGcmCipher()
        val stored = EncryptedCredentialPersistence(target, cipher)
        stored.save(snapshot)
        target.put("credential-snapshot", cipher.encrypt("{}".toByteArray()))
        assertEquals(snapshot, stored.load())
        val refusing = object : KeyValueTarget by target {
            override fun put(key: String, value: ByteArray) = false
        }
        assertFalse(EncryptedCredentialPersistence(refusing, cipher).save(snapshot.copy(generation = 5)))
        assertEquals(snapshot, stored.load())
        assertTrue(stored.clear())
        assertNull(stored.load())
    }

    @Test
    fun aFailedFirstWriteOrRemovalLeavesTheStoredSnapshotVisible() {
        val target = MapKeyValueTarget()
        val cipher = InMemoryGcmCipher()
        EncryptedCredentialPersistence(target, cipher).save(snapshot)
        val refusing = EncryptedCredentialPersistence(
            object : KeyValueTarget by target {
                override fun put(key: String, value: ByteArray) = false
                override fun remove(key: String) = false
            },
            cipher,
        )
        for (failed in listOf({ refusing.save(snapshot.copy(generation = 5)) }, { refusing.clear() })) {
            ConfirmedEnvelopeLedger.forgetForTests()
            assertFalse(failed())
            assertEquals(snapshot, EncryptedCredentialPersistence(target, cipher).load())
        }
    }

    @Test
    fun aRefreshIsWrittenAheadAndReplayedOnlyWithinTwoMinutes() {
        tokens.onPaired(snapshot.credentials)
        server.offline()
        assertEquals(RefreshOutcome.RETRY_LATER, tokens.refresh())
        val pending = persistence.load()!!.pending!!
        now += 119_999
        server.reply(200, credentials(access = "next"))
        assertEquals(RefreshOutcome.REPLAYED, tokens.refresh())
        assertEquals(listOf(pending.requestId, pending.requestId), server.sent.map { Parsers.parseRefreshRequest(it.second!!).requestId })
        assertEquals(1L, persistence.load()!!.generation)
        assertNull(persistence.load()!!.pending)

        server.offline()
        assertEquals(RefreshOutcome.RETRY_LATER, tokens.refresh())
        now += 120_000
        assertEquals(RefreshOutcome.BLOCKED, tokens.refresh())
        assertEquals(3, server.sent.size)
        assertTrue(tokens.blocked())
        assertNull(tokens.accessTokenOrNull())
    }

    @Test
    fun rejectionsBlockAndPassingTroubleRetriesLater() {
        val cases = listOf<Pair<(ScriptedApi) -> ScriptedApi, RefreshOutcome>>(
            { a: ScriptedApi -> a.error(401, "authentication_required") } to RefreshOutcome.BLOCKED,
            { a: ScriptedApi -> a.error(403, "device_revoked") } to RefreshOutcome.BLOCKED,
            { a: ScriptedApi -> a.reply(200, credentials(deviceId = "99999999-2222-4333-8444-555555555555")) } to RefreshOutcome.BLOCKED,
            { a: ScriptedApi -> a.error(429, "rate_limited") } to RefreshOutcome.RETRY_LATER,
            { a: ScriptedApi -> a.error(503, "temporarily_unavailable") } to RefreshOutcome.RETRY_LATER,
        )
        for ((script, expected) in cases) {
            val store = InMemoryCredentialPersistence().apply { save(snapshot) }
            val coordinator = TokenCoordinator(store, { script(server).api }, { now }, { ScriptedApi.UUID })
            assertEquals(expected, coordinator.refresh())
            assertEquals(expected == RefreshOutcome.BLOCKED, store.load()!!.blocked)
            assertEquals(expected == RefreshOutcome.RETRY_LATER, store.load()!!.pending != null)
        }
        assertEquals(RefreshOutcome.NOT_PAIRED, tokens.refresh())
    }

    @Test
    fun pairingReusesTheStoredAttemptOnlyForTheSameCode() {
        val pairing = PairingService(InMemoryQueueStore { now }, tokens, { now })
        server.offline()
        assertTrue((pairing.pair(server.api, "abcd-efgh-jkmn", "phone") as PairOutcome.Failed).reason.startsWith("network unavailable"))
        server.error(400, "invalid_pairing_code")
        pairing.pair(server.api, "ABCDEFGHJKMN", "phone")
        server.reply(200, credentials())
        assertTrue(pairing.pair(server.api, "ZZZZ-ZZZZ-ZZZZ", "phone") is PairOutcome.Paired)
        val attempts = server.sent.map { Parsers.parseRedeemRequest(it.second!!).let { r -> r.installationId to r.redemptionNonce } }
        assertEquals(attempts[0], attempts[1])
        assertNotEquals(attempts[1], attempts[2])
        assertTrue(tokens.paired())
    }
}
