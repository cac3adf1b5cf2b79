package dev.koj.monitor.finality

import android.os.Environment
import java.io.InputStream

/** The device's recordings folder in the MediaStore. */
class MediaStoreSourceAdapter(private val gateway: MediaStoreGateway) : SourceAdapter {
    override fun permissionState(): PermissionState = gateway.audioPermission()

    override fun listFiles(): GatewayOutcome<List<DiscoveredFile>> =
        gateway.queryRecordings(listOf(Environment.DIRECTORY_RECORDINGS + "/"))

    override fun openStream(file: DiscoveredFile): InputStream = gateway.openStream(file.uri)
}
