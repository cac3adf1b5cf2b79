package dev.koj.monitor.persist

import android.content.Context
import android.content.UriPermission
import android.net.Uri
import android.provider.DocumentsContract

import dev.koj.monitor.finality.DiscoveredFile
import dev.koj.monitor.finality.GatewayOutcome
import dev.koj.monitor.finality.SafGateway

import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Lists files in folders the user granted through the Storage Access Framework, using persisted
 * grants only.
 */
class AndroidSafGateway(private val context: Context) : SafGateway {

    private fun persistedAccess(): List<UriPermission> = context.contentResolver.persistedUriPermissions

    /**
     * Write-only grants are left out because listing and reading need read access.
     */
    override fun persistedTrees(): List<String> =
        persistedAccess().filter { it.isReadPermission }.map { it.uri.toString() }

    /**
     * The URI string must match the persisted grant exactly.
     */
    override fun grantAlive(treeUri: String): Boolean =
        persistedAccess().any { it.isReadPermission && it.uri.toString() == treeUri }

    override fun listFiles(treeUri: String): GatewayOutcome<List<DiscoveredFile>> {
        if (!grantAlive(treeUri)) return GatewayOutcome.Denied
        return try {
            val parsed = Uri.parse(treeUri)
            val rootId = DocumentsContract.getTreeDocumentId(parsed)
            // Only direct children of the tree root are queried. Subfolders are skipped below and
            // never descended into.
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(parsed, rootId)
            val cursor = context.contentResolver.query(
                children,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                ),
                null,
                null,
                null,
            ) ?: return GatewayOutcome.Failure("the SAF provider returned no cursor")
            val files = mutableListOf<DiscoveredFile>()
            cursor.use {
                while (cursor.moveToNext()) {
                    // The key includes the tree URI, so the same document id under two trees stays
                    // distinct.
                    val docId = cursor.getString(0)
                    val mime = cursor.getString(4)
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) continue
                    // SAF exposes no pending flag, row id, added date, owner or relative path;
                    // only the last-modified time is known.
                    files += DiscoveredFile(
                        "saf-folder|$treeUri|$docId",
                        DocumentsContract.buildDocumentUriUsingTree(parsed, docId).toString(),
                        cursor.getString(1),
                        cursor.getLong(2),
                        null,
                        null,
                        null,
                        cursor.getLong(3),
                        mime,
                        null,
                        null,
                    )
                }
            }
            GatewayOutcome.Success(files)
        } catch (_: SecurityException) {
            GatewayOutcome.Denied
        } catch (error: Exception) {
            GatewayOutcome.Failure("SAF listing failed: ${error.message}")
        }
    }

    override fun openStream(fileUri: String): InputStream {
        val parsed = Uri.parse(fileUri)
        return try {
            context.contentResolver.openInputStream(parsed)
                ?: throw FileNotFoundException("SAF provider returned no stream")
        } catch (error: FileNotFoundException) {
            // A grant that no longer opens the file is reported as a SecurityException, the same
            // as a denied listing.
            throw SecurityException("persisted grant no longer opens the file: ${error.message}", error)
        }
    }
}
