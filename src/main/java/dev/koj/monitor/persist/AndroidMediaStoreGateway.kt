package dev.koj.monitor.persist

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore

import dev.koj.monitor.finality.DiscoveredFile
import dev.koj.monitor.finality.GatewayOutcome
import dev.koj.monitor.finality.MediaStoreGateway
import dev.koj.monitor.finality.PermissionState

import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Lists audio rows under given relative-path prefixes, including pending rows, and opens them by
 * content URI.
 */
class AndroidMediaStoreGateway(private val context: Context) : MediaStoreGateway {

    override fun audioPermission(): PermissionState =
        if (
            context.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            PermissionState.GRANTED
        } else {
            PermissionState.MISSING
        }

    override fun queryRecordings(relativePaths: List<String>): GatewayOutcome<List<DiscoveredFile>> {
        // Without the audio permission no query runs at all.
        if (audioPermission() != PermissionState.GRANTED) return GatewayOutcome.Denied

        val results = mutableListOf<DiscoveredFile>()
        return try {
            for (relativePath in relativePaths) {
                // Pending rows, such as recordings still being written, are included so that their
                // IS_PENDING can be reported.
                val collection =
                    MediaStore.setIncludePending(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                val selection = "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?"
                val projection = arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.IS_PENDING,
                    MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Media.OWNER_PACKAGE_NAME,
                    MediaStore.Audio.Media.RELATIVE_PATH,
                    MediaStore.Audio.Media.DATE_ADDED,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                )
                // The trailing % makes this a prefix match, so a folder's subfolders match too. A
                // null cursor ends the whole call and drops rows already gathered for earlier
                // paths.
                val cursor = context.contentResolver.query(
                    collection,
                    projection,
                    selection,
                    arrayOf("$relativePath%"),
                    null,
                ) ?: return GatewayOutcome.Failure(
                    "the MediaStore provider returned no cursor for $relativePath",
                )
                cursor.use {
                    while (cursor.moveToNext()) {
                        // Fixed indexes follow the projection order: 0 id, 1 name, 2 size, 4 mime,
                        // 5 owner, 6 relative path, 7 added, 8 modified.
                        val id = cursor.getLong(0)
                        val sizeBytes = cursor.getLong(2)
                        val pendingIndex = cursor.getColumnIndex(MediaStore.Audio.Media.IS_PENDING)
                        // A missing or null column gives null rather than false, so the flag stays
                        // unknown.
                        val isPending = if (pendingIndex >= 0 && !cursor.isNull(pendingIndex)) {
                            cursor.getInt(pendingIndex) == 1
                        } else {
                            null
                        }
                        // MediaStore dates are in seconds; they are kept in milliseconds.
                        results += DiscoveredFile(
                            "media-store|$id",
                            MediaStore.Audio.Media.getContentUri("external").buildUpon()
                                .appendPath("$id").build().toString(),
                            cursor.getString(1),
                            sizeBytes,
                            isPending,
                            id,
                            cursor.getLong(7) * 1000L,
                            cursor.getLong(8) * 1000L,
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getString(6),
                        )
                    }
                }
            }
            // Overlapping prefixes can return the same row more than once. The first entry per key
            // is kept.
            GatewayOutcome.Success(results.distinctBy { it.key })
        } catch (_: SecurityException) {
            GatewayOutcome.Denied
        } catch (error: Exception) {
            GatewayOutcome.Failure("MediaStore query failed: ${error.message}")
        }
    }

    override fun openStream(uri: String): InputStream {
        val parsed = Uri.parse(uri)
        return try {
            context.contentResolver.openInputStream(parsed)
                ?: throw FileNotFoundException("provider returned no stream for $uri")
        } catch (error: FileNotFoundException) {
            // A vanished or unreadable row is reported as a SecurityException, the same as lost
            // access.
            throw SecurityException("MediaStore row became unreadable before staging: ${error.message}", error)
        }
    }
}
