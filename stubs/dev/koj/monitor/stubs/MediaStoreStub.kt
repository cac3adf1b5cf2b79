/*
 * STAND-IN for the device's MediaStore audio provider (authority "media"), which Robolectric lacks.
 * Not the platform provider: each audio file under [root] is a row; a name starting ".pending-" is
 * a pending row, as Android names them, and keeps its row id once published. It answers
 * AndroidMediaStoreGateway's "<column> LIKE ?" query and opens a row's file read-only.
 */
package dev.koj.monitor.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

class MediaStoreStub : ContentProvider() {
    lateinit var root: File
    private val ids = HashMap<String, Long>()

    private class Row(val id: Long, val file: File, val name: String, val pending: Boolean, val relativePath: String)

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(Media._ID, Media.DISPLAY_NAME, Media.RELATIVE_PATH)
        // Only the "<column> LIKE ?" form that the gateway sends is understood.
        val column = selection?.substringBefore(" LIKE")?.trim()
        val pattern = selectionArgs?.firstOrNull()?.let { like ->
            Regex(like.split('%').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
        }
        val cursor = MatrixCursor(columns)
        rows().filter { pattern == null || pattern.matches(value(it, column!!).toString()) }
            .forEach { row -> cursor.addRow(columns.map { value(row, it) }) }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A row is content://media/external/audio/media/<id>, as the platform hands it out.
        val id = uri.toString().removePrefix("${Media.EXTERNAL_CONTENT_URI}/").toLongOrNull()
        val row = rows().firstOrNull { it.id == id } ?: throw FileNotFoundException("no audio row for $uri")
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun value(row: Row, column: String): Any? = when (column) {
        Media._ID -> row.id
        Media.DISPLAY_NAME -> row.name
        Media.SIZE -> row.file.length()
        Media.IS_PENDING -> if (row.pending) 1 else 0
        Media.MIME_TYPE -> AUDIO_TYPES[row.file.extension.lowercase()]
        Media.RELATIVE_PATH -> row.relativePath
        Media.DATE_ADDED -> Files.readAttributes(row.file.toPath(), BasicFileAttributes::class.java).creationTime().toMillis() / 1000
        Media.DATE_MODIFIED -> row.file.lastModified() / 1000
        else -> null
    }

    @Synchronized
    private fun rows(): List<Row> = root.walk().filter { it.isFile && it.extension.lowercase() in AUDIO_TYPES }.sorted().map { file ->
        val name = file.name.replace(PENDING_PREFIX, "")
        val relativePath = file.parentFile!!.relativeTo(root).path.let { if (it.isEmpty()) "" else "$it/" }
        Row(ids.getOrPut(relativePath + name) { ids.size + 1L }, file, name, file.name != name, relativePath)
    }.toList()

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private val PENDING_PREFIX = Regex("^\\.pending-(\\d+-)?")

        /** Audio types by file extension, as the platform reports them. */
        val AUDIO_TYPES = mapOf(
            "m4a" to "audio/mp4", "mp3" to "audio/mpeg", "wav" to "audio/wav", "flac" to "audio/flac",
            "ogg" to "audio/ogg", "opus" to "audio/opus", "aac" to "audio/aac", "amr" to "audio/amr",
        )
    }
}
