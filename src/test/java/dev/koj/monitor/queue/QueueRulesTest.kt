package dev.koj.monitor.queue

import dev.koj.monitor.ScriptedApi
import dev.koj.monitor.ScriptedApi.Companion.SHA
import dev.koj.monitor.ScriptedApi.Companion.UUID
import dev.koj.monitor.contract.ErrorDetail
import dev.koj.monitor.core.NetworkTransport
import dev.koj.monitor.http.ApiResult
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class QueueRulesTest {
    private var now = 1_000_000L
    private var random = 0.0
    private var transport = NetworkTransport.WIFI
    private var wifiOnly = false
    private val store = InMemoryQueueStore { now }
    private val cas = QueueCas(store, { now }, "owner")
    private val terminal = RetryAndTerminal(cas, store, { now }, { random })
    private val claims = LeaseClaims(cas, store, { now }, { transport }, { wifiOnly }, 1_000)
    private val server = ScriptedApi()
    private val staged = File.createTempFile("staged", ".m4a").apply { writeBytes(ByteArray(10)) }

    private fun record(id: String = "q1", uploadId: String? = UUID, stage: QueueStage = QueueStage.READY_TO_UPLOAD) = QueueRecord(
        id = id, sourceKey = "source-$id", stage = stage, uploadId = uploadId, recordingId = UUID, attemptId = UUID,
        metadataJson = "{}", idempotencyKey = "key", stagedPath = staged.path, sha256 = SHA, byteSize = 10,
        createdAtMillis = 0, updatedAtMillis = 0,
    )

    private fun leased(record: QueueRecord = record()): Lease = store.insertQueue(record).let { claims.claim(record)!! }

    private fun stored(id: String = "q1") = store.findQueue(id)!!

    private fun http(status: Int, code: String? = null, retryAfterMs: Long? = null, retryable: Boolean = false) =
        ApiResult.HttpError(status, code?.let { ErrorDetail(it, "m", retryable, "none", UUID, null) }, retryAfterMs, "raw")

    @Test
    fun classifySendsEachFailureItsOwnWay() {
        val cases = listOf(
            http(401) to "auth", http(403, "scope_denied") to "scope", http(409, "metadata_conflict") to "idempotency key",
            http(410, "recording_deleted") to "deleted server-side", http(422, "invalid_metadata") to "terminal request rejection",
            http(404, "not_found") to "(404)", http(410) to "replaced", http(409, "upload_expired") to "replaced",
            http(418) to "unexpected rejection", http(409, "rate_limited", retryable = true) to "retrying",
        )
        cases.forEachIndexed { index, (error, expected) ->
            val id = "q$index"
            val step = terminal.classify(stored(leased(record(id)).recordId), claimsLease(id), error, QueueStage.TRANSFERRING,
                { _, _, _ -> EngineStep.Finish("replaced") }, { "token" })
            val outcome = when (step) {
                EngineStep.AuthFailure -> "auth"
                is EngineStep.Finish -> if (step.effect == "replaced") "replaced" else stored(id).errorText.orEmpty()
                else -> "continue"
            }
            assertTrue("$error: $outcome", outcome.contains(expected))
        }
        val noUpload = leased(record("late", uploadId = null))
        terminal.classify(stored("late"), noUpload, http(410), QueueStage.TRANSFERRING, { _, _, _ -> EngineStep.Continue }, { "token" })
        assertEquals("expired before an upload id existed", stored("late").errorText)
    }

    private fun claimsLease(id: String) = stored(id).let { Lease(it.id, it.generation) }

    @Test
    fun aRetryBacksOffButNeverBelowRetryAfter() {
        terminal.classify(stored(leased().recordId), claimsLease("q1"), http(503, retryAfterMs = 60_000), QueueStage.COMPLETING, { _, _, _ -> EngineStep.Continue }, { null })
        val waiting = stored()
        assertEquals(listOf(QueueStage.RETRY_WAIT, QueueStage.COMPLETING), listOf(waiting.stage, waiting.resumeStage))
        assertEquals(now + 60_000, waiting.nextAttemptAtMillis)
        assertFalse(waiting.leased)
        random = 1.0
        now += 60_000
        terminal.scheduleRetry(waiting, claims.claim(waiting)!!, QueueStage.COMPLETING, "again", null)
        assertEquals(now + 40_000, stored().nextAttemptAtMillis)
        assertEquals(2, stored().failures)
    }

    @Test
    fun aStoredReceiptMustMatchTheRecordBeforeCleanup() {
        val receipts = ReceiptLifecycle(cas, { server.api }, { now }, terminal, { "token" }, { _, _, _ -> EngineStep.Continue }, { File(it) })
        fun status(sha: String, recordingId: String = UUID) =
            """{"state":"stored","uploadId":"$UUID","recordingId":"$recordingId","stored":{"sha256":"$sha","byteSize":10,"storedAt":"2026-01-01T00:00:00Z"}}"""
        val lease = leased(record(stage = QueueStage.VERIFYING_REMOTE))
        server.reply(200, status(SHA))
        assertSame(EngineStep.Continue, receipts.verifying(stored(), lease))
        assertEquals(QueueStage.STORED, stored().stage)
        assertEquals("stored-and-cleaned", (receipts.cleanup(stored(), lease) as EngineStep.Finish).effect)
        assertEquals(QueueStage.DONE, stored().stage)
        assertFalse(staged.exists())

        staged.writeBytes(ByteArray(10))
        for ((id, reply) in listOf("sha" to status("cd".repeat(32)), "rec" to status(SHA, "99999999-2222-4333-8444-555555555555"))) {
            val other = leased(record(id, stage = QueueStage.VERIFYING_REMOTE))
            server.reply(200, reply)
            receipts.verifying(stored(id), other)
            assertEquals(QueueStage.QUARANTINED, stored(id).stage)
            assertTrue(stored(id).errorText!!.contains(if (id == "sha") "sha256 differs" else "recording id differs"))
        }
        assertTrue(staged.exists())
    }

    @Test
    fun claimsFollowTheNetworkAndGenerationRules() {
        val record = record()
        store.insertQueue(record)
        transport = NetworkTransport.NONE
        assertNull(claims.claim(record))
        val parked = stored()
        assertEquals(listOf(QueueStage.WAITING_NETWORK, QueueStage.CREATING_UPLOAD), listOf(parked.stage, parked.resumeStage))
        assertNull(claims.claim(parked))
        assertEquals(parked.generation, stored().generation)
        transport = NetworkTransport.CELLULAR
        wifiOnly = true
        assertNull(claims.claim(parked))
        wifiOnly = false
        assertNull(claims.claim(record))
        val lease = claims.claim(parked)!!
        assertEquals(listOf(QueueStage.CREATING_UPLOAD, true), listOf(stored().stage, stored().leased))
        assertFalse(claims.claimable(stored(), now))
        assertFalse(claims.claimable(stored().copy(leased = false, stage = QueueStage.DONE), now))
        assertFalse(claims.claimable(stored().copy(leased = false, nextAttemptAtMillis = now + 1), now))
        assertTrue(claims.claimable(stored().copy(leased = false, nextAttemptAtMillis = now), now))
        assertEquals(lease.generation, stored().generation)
    }

    @Test
    fun aStaleLeaseOfADeadProcessIsRecovered() {
        leased(record("old"))
        now += 999
        leased(record("young"))
        leased(record("mine"))
        claims.begin("mine")
        now += 1
        assertEquals(emptyList<String>(), claims.reconcileInterrupted(now - 1))
        now += 999
        assertEquals(listOf("old"), claims.reconcileInterrupted(now - 999))
        assertEquals(listOf("young"), claims.reconcileInterrupted(now))
        assertFalse(stored("old").leased)
        assertTrue(stored("old").errorText!!.startsWith("recovered an interrupted lease"))
        assertTrue(stored("mine").leased)
    }

    @Test
    fun observedPartsAreMergedWithoutLosingReceiptsAlreadyHeld() {
        val drive = TransferDrive(cas, { server.api }, terminal, { "token" }, { File(it) })
        val lease = leased(
            record(stage = QueueStage.TRANSFERRING).copy(
                transfer = StoredTransfer.Multipart(16_777_216, 2), completedParts = listOf(CompletedPart(1, "mine")),
            ),
        )
        server.reply(200, """{"parts":[{"partNumber":2,"byteSize":5,"etag":"two"},{"partNumber":1,"byteSize":5,"etag":"theirs"}]}""")
        assertSame(EngineStep.Continue, drive.transferring(stored(), lease))
        assertEquals(setOf(CompletedPart(1, "mine"), CompletedPart(2, "two")), stored().completedParts.toSet())
        assertTrue(stored().partsListed)
        assertSame(EngineStep.Continue, drive.transferring(stored(), lease))
        assertEquals(QueueStage.COMPLETING, stored().stage)
        assertEquals(1, server.sent.size)
    }

    @Test
    fun anExpiredAttemptIsReplacedAndTheTransferStartsOver() {
        val drive = TransferDrive(cas, { server.api }, terminal, { "token" }, { File(it) })
        val lease = leased(
            record(stage = QueueStage.COMPLETING).copy(
                transfer = StoredTransfer.Multipart(16_777_216, 2), partsListed = true,
                completedParts = listOf(CompletedPart(1, "a"), CompletedPart(2, "b")),
            ),
        )
        val fresh = "22222222-2222-4333-8444-555555555555"
        server.error(410, "upload_expired")
        server.reply(200, """{"state":"pending","uploadId":"$UUID","recordingId":"$UUID","attemptId":"$fresh","transfer":{"mode":"multipart","partSizeBytes":16777216,"partCount":2}}""")
        assertSame(EngineStep.Continue, drive.completing(stored(), lease))
        assertEquals(listOf(QueueStage.TRANSFERRING, fresh, emptyList<CompletedPart>(), false), listOf(stored().stage, stored().attemptId, stored().completedParts, stored().partsListed))
        assertTrue(server.sent[1].first.endsWith("/attempts"))

        server.error(410, "upload_expired").error(410, "upload_expired").error(410, "recording_deleted")
        for ((id, cause) in listOf("again" to "the attempt replacement was refused as expired", "deleted" to "the recording identity was deleted")) {
            assertEquals("quarantined", (drive.completing(stored(leased(record(id, stage = QueueStage.COMPLETING)).recordId), claimsLease(id)) as EngineStep.Finish).effect)
            assertTrue(stored(id).errorText!!.startsWith(cause))
        }
        assertEquals(5, server.sent.size)
    }
}
