package dev.koj.monitor.finality

import java.io.InputStream

/** The device's MediaStore audio collection. */
interface MediaStoreGateway {
    fun audioPermission(): PermissionState

    /** Audio rows whose relative path starts with one of [relativePaths], pending rows included. */
    fun queryRecordings(relativePaths: List<String>): GatewayOutcome<List<DiscoveredFile>>

    /** Throws SecurityException when the row can no longer be read. */
    fun openStream(uri: String): InputStream
}
