package dev.koj.monitor.finality

/**
 * One file as a source lists it. [key] is stable across scans; values a source does not expose
 * (SAF has no pending flag, row id, added date, owner or relative path) are null. Dates are epoch
 * milliseconds.
 */
data class DiscoveredFile(
    val key: String,
    val uri: String,
    val displayName: String?,
    val sizeBytes: Long,
    val isPending: Boolean?,
    val mediaId: Long?,
    val dateAddedMillis: Long?,
    val dateModifiedMillis: Long?,
    val mimeType: String?,
    val ownerPackage: String?,
    val relativePath: String?,
)
