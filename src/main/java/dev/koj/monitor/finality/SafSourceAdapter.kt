package dev.koj.monitor.finality

import java.io.InputStream

/** The SAF folder chosen by the user; [treeUri] is read on each use and is null while none is chosen. */
class SafSourceAdapter(
    private val gateway: SafGateway,
    private val treeUri: () -> String?,
) : SourceAdapter {
    override fun permissionState(): PermissionState {
        val tree = treeUri() ?: return PermissionState.MISSING
        return if (gateway.grantAlive(tree)) PermissionState.GRANTED else PermissionState.MISSING
    }

    override fun listFiles(): GatewayOutcome<List<DiscoveredFile>> =
        treeUri()?.let(gateway::listFiles) ?: GatewayOutcome.Denied

    override fun openStream(file: DiscoveredFile): InputStream = gateway.openStream(file.uri)
}
