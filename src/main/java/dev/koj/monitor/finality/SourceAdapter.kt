package dev.koj.monitor.finality

import java.io.InputStream

/** One place recordings come from, as discovery sees it. */
interface SourceAdapter {
    fun permissionState(): PermissionState

    fun listFiles(): GatewayOutcome<List<DiscoveredFile>>

    /** Throws SecurityException when access to [file] was lost. */
    fun openStream(file: DiscoveredFile): InputStream
}
