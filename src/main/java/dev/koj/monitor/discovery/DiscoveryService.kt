package dev.koj.monitor.discovery

import dev.koj.monitor.contract.ContractViolation
import dev.koj.monitor.contract.Guards
import dev.koj.monitor.contract.Parsers
import dev.koj.monitor.contract.UploadCreateRequestDto
import dev.koj.monitor.core.EpochClock
import dev.koj.monitor.finality.DiscoveredFile
import dev.koj.monitor.finality.GatewayOutcome
import dev.koj.monitor.finality.SourceAdapter
import dev.koj.monitor.queue.CaptureMeta
import dev.koj.monitor.queue.FinalityEvidenceRecord
import dev.koj.monitor.queue.FinalityVerdict
import dev.koj.monitor.queue.QueueRecord
import dev.koj.monitor.queue.QueueStore
import dev.koj.monitor.queue.SourceImportState
import dev.koj.monitor.queue.SourceRecord
import dev.koj.monitor.staging.StagingStore
import java.time.Instant

/**
 * Scans the active source, judges each recording's finality, stages final ones and, once the
 * device is paired, promotes staged sources to the upload queue.
 *
 * The finality rule: a type outside [Guards.mediaTypes] or a size outside Guards' byte range is
 * quarantined; a pending file waits; a file that is not pending and shows the same size and
 * modified time as at the scan before is final.
 */
class DiscoveryService(
    private val adapters: Map<String, SourceAdapter>,
    private val store: QueueStore,
    private val staging: StagingStore,
    private val clock: EpochClock,
    private val idFactory: () -> String,
    private val deviceId: () -> String?,
    private val activeSource: () -> String,
) {
    fun scan() {
        val adapterId = activeSource()
        val adapter = adapters[adapterId] ?: return
        val now = clock.nowMillis()
        when (val listed = adapter.listFiles()) {
            is GatewayOutcome.Success -> listed.value.forEach { observe(adapterId, adapter, it, now) }
            GatewayOutcome.Denied -> store.allSources()
                .filter { it.adapterId == adapterId && it.queueId == null }
                .forEach {
                    store.saveSource(
                        it.copy(
                            state = SourceImportState.BLOCKED_PERMISSION,
                            verdict = FinalityVerdict.BLOCKED,
                            explanation = "access to this source is denied; allow it again to go on",
                        ),
                    )
                }
            // A failed listing changes nothing; the next scan tries again.
            is GatewayOutcome.Failure -> Unit
        }
    }

    private fun observe(adapterId: String, adapter: SourceAdapter, file: DiscoveredFile, now: Long) {
        val previous = store.loadSource(file.key)
        if (previous != null && previous.state in SETTLED) return
        val pending = file.isPending == true
        val stable = previous != null && !pending && previous.lastPending != true &&
            previous.lastSize == file.sizeBytes && previous.dateModifiedMillis == file.dateModifiedMillis
        val seen = (previous ?: discovered(adapterId, file, now)).copy(
            uri = file.uri,
            displayName = file.displayName,
            mediaId = file.mediaId,
            lastScanAtMillis = now,
            scanCount = (previous?.scanCount ?: 0) + 1,
            pendingObserved = previous?.pendingObserved == true || pending,
            lastPending = file.isPending,
            sizeAtPending = if (pending) file.sizeBytes else previous?.sizeAtPending,
            lastSize = file.sizeBytes,
            stablePublishedScans = if (stable) previous!!.stablePublishedScans + 1 else 0,
            mimeType = file.mimeType,
            ownerPackage = file.ownerPackage,
            relativePath = file.relativePath,
            dateAddedMillis = file.dateAddedMillis,
            dateModifiedMillis = file.dateModifiedMillis,
        )
        val unsupported = if (file.mimeType !in Guards.mediaTypes) {
            "the type ${file.mimeType} is not an accepted audio type"
        } else {
            try {
                Guards.requireByteSize(file.sizeBytes)
                null
            } catch (violation: ContractViolation) {
                violation.message
            }
        }
        when {
            unsupported != null -> store.saveSource(
                seen.copy(
                    state = SourceImportState.QUARANTINED,
                    verdict = FinalityVerdict.UNSUPPORTED,
                    explanation = "not uploaded: $unsupported",
                ),
            )
            pending -> store.saveSource(awaiting(seen, "the recording is still pending"))
            !stable -> store.saveSource(
                awaiting(seen, "waiting until size and modified time hold for one more scan"),
            )
            else -> stage(
                adapter,
                file,
                seen.copy(
                    verdict = FinalityVerdict.FINAL,
                    evidence = FinalityEvidenceRecord(
                        kind = if (seen.pendingObserved) "pending-cleared" else "size-stable",
                        detail = "not pending; ${file.sizeBytes} bytes and the modified time held " +
                            "over ${seen.stablePublishedScans} scan(s)",
                        observedAtMillis = now,
                    ),
                ),
                now,
            )
        }
    }

    private fun stage(adapter: SourceAdapter, file: DiscoveredFile, source: SourceRecord, now: Long) {
        val staged = try {
            adapter.openStream(file).use { staging.stage(file.key, it) }
        } catch (denied: SecurityException) {
            staging.discardTemp(file.key)
            store.saveSource(
                source.copy(
                    state = SourceImportState.BLOCKED_SOURCE,
                    explanation = denied.message ?: "the recording can no longer be read",
                ),
            )
            return
        }
        if (staged.byteSize != file.sizeBytes) {
            staging.deleteStaged(file.key)
            store.saveSource(
                awaiting(
                    source,
                    "the copy held ${staged.byteSize} bytes, not ${file.sizeBytes}; waiting for the " +
                        "recording to settle",
                ),
            )
            return
        }
        val startedAt = file.dateAddedMillis ?: file.dateModifiedMillis ?: now
        val endedAt = maxOf(file.dateModifiedMillis ?: startedAt, startedAt)
        store.saveSource(
            source.copy(
                state = SourceImportState.SNAPSHOTTING,
                explanation = "final; a private copy is staged",
                captureMeta = CaptureMeta(
                    app = file.ownerPackage ?: "unknown",
                    startedAt = Instant.ofEpochMilli(startedAt).toString(),
                    endedAt = Instant.ofEpochMilli(endedAt).toString(),
                    mediaType = file.mimeType.orEmpty(),
                    channelLayout = "mono",
                    sha256 = staged.sha256,
                    byteSize = staged.byteSize,
                ),
            ),
        )
    }

    /** Queues every staged source that is not queued yet; staged sources wait while not paired. */
    fun promoteStagedSources() {
        val device = deviceId() ?: return
        for (source in store.allSources()) {
            if (source.state != SourceImportState.SNAPSHOTTING || source.queueId != null) continue
            val meta = source.captureMeta ?: continue
            val now = clock.nowMillis()
            try {
                val request = UploadCreateRequestDto(
                    schemaVersion = 1,
                    deviceId = device,
                    source = "android",
                    startedAt = meta.startedAt,
                    endedAt = meta.endedAt,
                    app = meta.app,
                    direction = "unknown",
                    contactLabel = null,
                    sha256 = meta.sha256,
                    byteSize = meta.byteSize,
                    mediaType = meta.mediaType,
                    channelLayout = meta.channelLayout,
                    captureSessionId = source.captureSessionId,
                    partIndex = 0,
                )
                store.insertQueue(
                    QueueRecord(
                        id = idFactory(),
                        sourceKey = source.key,
                        metadataJson = Parsers.encodeUploadCreateRequest(request),
                        idempotencyKey = Guards.deriveIdempotencyKey(meta.sha256, device),
                        stagedPath = staging.fileFor(source.key).path,
                        sha256 = meta.sha256,
                        byteSize = meta.byteSize,
                        createdAtMillis = now,
                        updatedAtMillis = now,
                    ),
                )
                // The store keeps the first record per source, so the id is read back from it.
                val queued = store.findQueueBySourceKey(source.key) ?: continue
                store.saveSource(
                    source.copy(
                        state = SourceImportState.READY_TO_UPLOAD,
                        queueId = queued.id,
                        explanation = "queued for upload",
                    ),
                )
            } catch (violation: ContractViolation) {
                store.saveSource(
                    source.copy(
                        state = SourceImportState.QUARANTINED,
                        explanation = "the upload metadata is outside the contract: ${violation.message}",
                    ),
                )
            }
        }
    }

    private fun awaiting(source: SourceRecord, why: String): SourceRecord = source.copy(
        state = SourceImportState.AWAITING_SOURCE_FINALITY,
        verdict = FinalityVerdict.AWAITING_FINALITY,
        stablePublishedScans = 0,
        explanation = why,
    )

    private fun discovered(adapterId: String, file: DiscoveredFile, now: Long) = SourceRecord(
        key = file.key,
        adapterId = adapterId,
        uri = file.uri,
        displayName = file.displayName,
        mediaId = file.mediaId,
        state = SourceImportState.DISCOVERED,
        verdict = null,
        explanation = "discovered",
        firstSeenAtMillis = now,
        lastScanAtMillis = now,
        scanCount = 0,
        pendingObserved = false,
        lastPending = null,
        lastSize = file.sizeBytes,
        sizeAtPending = null,
        stablePublishedScans = 0,
        evidence = null,
        queueId = null,
        captureSessionId = idFactory(),
        captureMeta = null,
        mimeType = file.mimeType,
        ownerPackage = file.ownerPackage,
        relativePath = file.relativePath,
        dateAddedMillis = file.dateAddedMillis,
        dateModifiedMillis = file.dateModifiedMillis,
    )

    private companion object {
        /** Staged, queued and quarantined sources are left as they are. */
        val SETTLED = setOf(
            SourceImportState.SNAPSHOTTING,
            SourceImportState.READY_TO_UPLOAD,
            SourceImportState.QUARANTINED,
        )
    }
}
