/*
 * Holds one tracked source's import record as an immutable, serializable value: identity and
 * location, import state and verdict, scan counts with pending and size observations, and queue,
 * capture and file metadata.
 */
package dev.koj.monitor.queue

import kotlinx.serialization.Serializable

/**
 * The serialization plugin needs every nested type here to be serializable, and no property has a
 * default value, so decoding expects each field to be present.
 */
@Serializable
data class SourceRecord(
    val key: String,
    val adapterId: String,
    val uri: String,
    val displayName: String?,
    val mediaId: Long?,
    val state: SourceImportState,
    val verdict: FinalityVerdict?,
    val explanation: String?,
    val firstSeenAtMillis: Long,
    val lastScanAtMillis: Long,
    val scanCount: Int,
    val pendingObserved: Boolean,
    val lastPending: Boolean?,
    val lastSize: Long,
    val sizeAtPending: Long?,
    val stablePublishedScans: Int,
    val evidence: FinalityEvidenceRecord?,
    val queueId: String?,
    val captureSessionId: String?,
    val captureMeta: CaptureMeta?,
    val mimeType: String?,
    val ownerPackage: String?,
    val relativePath: String?,
    val dateAddedMillis: Long?,
    val dateModifiedMillis: Long?,
)
