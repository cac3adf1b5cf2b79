/*
 * STAND-IN for a documents provider behind a Storage Access Framework tree, which Robolectric lacks.
 * Not a real DocumentsProvider: over the folder [root], whose document id is "root" and whose
 * children are "root/<name>", it answers DocumentsContract's child-documents query of a tree and
 * opens a document read-only.
 */
package dev.koj.monitor.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

class DocumentsStub : ContentProvider() {
    lateinit var root: File

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        val parentId = DocumentsContract.getDocumentId(uri)
        val cursor = MatrixCursor(columns)
        fileOf(parentId).listFiles().orEmpty().sorted().forEach { child ->
            cursor.addRow(
                columns.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> "$parentId/${child.name}"
                        Document.COLUMN_DISPLAY_NAME -> child.name
                        Document.COLUMN_SIZE -> child.length()
                        Document.COLUMN_LAST_MODIFIED -> child.lastModified()
                        Document.COLUMN_MIME_TYPE -> if (child.isDirectory) Document.MIME_TYPE_DIR
                        else MediaStoreStub.AUDIO_TYPES[child.extension.lowercase()] ?: "application/octet-stream"
                        else -> null
                    }
                },
            )
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

    private fun fileOf(documentId: String): File = File(root, documentId.removePrefix(ROOT_ID).trimStart('/'))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        const val AUTHORITY = "dev.koj.monitor.stubs.documents"
        const val ROOT_ID = "root"

        /** The tree that the folder picker hands back for this provider's folder. */
        fun treeUri(): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID)
    }
}
