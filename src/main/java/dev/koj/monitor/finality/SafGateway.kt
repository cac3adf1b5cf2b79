package dev.koj.monitor.finality

import java.io.InputStream

/** Folders granted through the Storage Access Framework. */
interface SafGateway {
    fun persistedTrees(): List<String>

    fun grantAlive(treeUri: String): Boolean

    fun listFiles(treeUri: String): GatewayOutcome<List<DiscoveredFile>>

    /** Throws SecurityException when the grant no longer opens the file. */
    fun openStream(fileUri: String): InputStream
}
