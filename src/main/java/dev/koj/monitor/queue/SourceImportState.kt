package dev.koj.monitor.queue

/**
 * The import state of one durable source item.
 */
enum class SourceImportState {
    /**
     * Declaration order fixes ordinal(), so reordering changes compareTo results.
     */
    DISCOVERED,
    AWAITING_SOURCE_FINALITY,
    SNAPSHOTTING,
    READY_TO_UPLOAD,
    BLOCKED_PERMISSION,
    BLOCKED_SOURCE,
    QUARANTINED,
}
