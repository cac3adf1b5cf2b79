package dev.koj.monitor.staging

import java.io.File

/**
 * Result of finalizing a staged copy.
 *
 * @property file app-private staged file under its SHA-256-derived final path.
 * @property sha256 hex SHA-256 digest of the bytes in [file].
 * @property byteSize exact byte length of [file].
 */
data class StagedResult(val file: File, val sha256: String, val byteSize: Long)
