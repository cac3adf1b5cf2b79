/*
 * Stages a queued upload moves through, including retry waits, blocked states and quarantine.
 */
package dev.koj.monitor.queue

enum class QueueStage {
    READY_TO_UPLOAD,
    WAITING_NETWORK,
    CREATING_UPLOAD,
    TRANSFERRING,
    COMPLETING,
    VERIFYING_REMOTE,
    STORED,
    CLEANUP,
    DONE,
    RETRY_WAIT,
    BLOCKED_AUTH,
    BLOCKED_PERMISSION,
    QUARANTINED,
}
