package dev.koj.monitor.contract

/** Remote finalization status. */
enum class RemoteUploadState { PENDING, VERIFYING, STORED, FAILED }
