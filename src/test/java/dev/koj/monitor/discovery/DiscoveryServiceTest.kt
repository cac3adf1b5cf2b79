package dev.koj.monitor.discovery

import dev.koj.monitor.contract.Parsers
import dev.koj.monitor.finality.DiscoveredFile
import dev.koj.monitor.finality.GatewayOutcome
import dev.koj.monitor.finality.MediaStoreGateway
import dev.koj.monitor.finality.MediaStoreSourceAdapter
import dev.koj.monitor.finality.PermissionState
import dev.koj.monitor.queue.FinalityVerdict
import dev.koj.monitor.queue.InMemoryQueueStore
import dev.koj.monitor.queue.SourceImportState
import dev.koj.monitor.staging.StagingStore
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Through DiscoveryService with the real StagingStore and InMemoryQueueStore; Robolectric hosts the adapter. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryServiceTest {
    private var listing: GatewayOutcome<List<DiscoveredFile>> = GatewayOutcome.Success(emptyList())
    private var bytes = ByteArray(0)
    private var now = 1_000_000L
    private var device: String? = null
    private var nextId = 0
    private val store = InMemoryQueueStore { now }
    private val staging = StagingStore(Files.createTempDirectory("staging").toFile())

    /** The device's MediaStore, as the test sets it. */
    private val gateway = object : MediaStoreGateway {
        override fun audioPermission() = PermissionState.GRANTED
        override fun queryRecordings(relativePaths: List<String>) = listing.also { assertEquals(listOf("Recordings/"), relativePaths) }
        override fun openStream(uri: String) = ByteArrayInputStream(bytes)
    }
    private val discovery = DiscoveryService(
        mapOf("media-store" to MediaStoreSourceAdapter(gateway)), store, staging, { now },
        { "00000000-0000-4000-8000-%012d".format(++nextId) }, { device }, { "media-store" },
    )

    private fun scan(size: Int, pending: Boolean?, modified: Long = 5_000, mime: String = "audio/mp4") {
        bytes = ByteArray(size) { it.toByte() }
        listing = GatewayOutcome.Success(
            listOf(DiscoveredFile("media-store|7", "content://media/external/audio/media/7", "call.m4a", size.toLong(), pending, 7, 4_000, modified, mime, "com.recorder", "Recordings/")),
        )
        now += 1_000
        discovery.scan()
    }

    private fun source() = store.loadSource("media-store|7")!!

    @Test
    fun aPendingRecordingIsFinalAfterOneStablePublishedScan() {
        scan(100, pending = true)
        assertEquals(SourceImportState.AWAITING_SOURCE_FINALITY, source().state)
        assertEquals(FinalityVerdict.AWAITING_FINALITY, source().verdict)
        scan(120, pending = false)
        assertEquals(SourceImportState.AWAITING_SOURCE_FINALITY, source().state)
        scan(120, pending = false)
        val final = source()
        assertEquals(SourceImportState.SNAPSHOTTING, final.state)
        assertEquals(FinalityVerdict.FINAL, final.verdict)
        assertEquals("pending-cleared", final.evidence!!.kind)
        assertEquals(1, final.stablePublishedScans)
        val meta = final.captureMeta!!
        assertEquals(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }, meta.sha256)
        assertEquals(listOf("com.recorder", "1970-01-01T00:00:04Z", "1970-01-01T00:00:05Z", "audio/mp4", "mono"), listOf(meta.app, meta.startedAt, meta.endedAt, meta.mediaType, meta.channelLayout))
        assertTrue(staging.isStaged("media-store|7"))
    }

    @Test
    fun aChangedSizeOrTimeStartsStabilityOver() {
        scan(100, pending = null)
        scan(150, pending = null)
        assertEquals(0, source().stablePublishedScans)
        scan(150, pending = null, modified = 6_000)
        assertEquals(SourceImportState.AWAITING_SOURCE_FINALITY, source().state)
        scan(150, pending = null, modified = 6_000)
        assertEquals(FinalityVerdict.FINAL, source().verdict)
        assertEquals("size-stable", source().evidence!!.kind)
    }

    @Test
    fun anUnsupportedTypeIsQuarantined() {
        scan(100, pending = false, mime = "audio/aac")
        assertEquals(SourceImportState.QUARANTINED, source().state)
        assertEquals(FinalityVerdict.UNSUPPORTED, source().verdict)
        assertTrue(source().explanation!!.contains("audio/aac"))
    }

    @Test
    fun promotionWaitsForTheDeviceIdThenQueuesTheContractMetadata() {
        scan(100, pending = false)
        scan(100, pending = false)
        discovery.promoteStagedSources()
        assertTrue(store.allQueues().isEmpty())
        device = "11111111-2222-4333-8444-555555555555"
        discovery.promoteStagedSources()
        val queued = store.allQueues().single()
        val meta = source().captureMeta!!
        assertEquals(SourceImportState.READY_TO_UPLOAD, source().state)
        assertEquals(queued.id, source().queueId)
        assertEquals("${meta.sha256}:$device", queued.idempotencyKey)
        assertEquals(staging.fileFor("media-store|7").path, queued.stagedPath)
        val request = Parsers.parseUploadCreateRequest(queued.metadataJson)
        assertEquals(listOf(device, "android", "unknown", source().captureSessionId, meta.sha256), listOf(request.deviceId, request.source, request.direction, request.captureSessionId, request.sha256))
        assertEquals(100L, request.byteSize)
        assertEquals(0, request.partIndex)
        assertNull(request.contactLabel)
    }

    @Test
    fun aDeniedListingBlocksTheSourcesNotQueued() {
        scan(100, pending = true)
        listing = GatewayOutcome.Denied
        discovery.scan()
        assertEquals(SourceImportState.BLOCKED_PERMISSION, source().state)
        assertEquals(FinalityVerdict.BLOCKED, source().verdict)
    }
}
