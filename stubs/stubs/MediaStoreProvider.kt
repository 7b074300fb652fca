/*
 * Stand-in for Android's media provider, which Robolectric lacks. Each inserted row is kept, and
 * its bytes go to a real file at its RELATIVE_PATH and DISPLAY_NAME under the folder that the
 * system property qrtransfer.mediastore names (target/mediastore by default). The start and the
 * tests register it for MediaStore's authority.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private val rows = HashMap<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        rows[id] = ContentValues(values)
        // A new row replaces an older file of the same name.
        return ContentUris.withAppendedId(uri, id).also { fileOf(it)?.delete() }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri) ?: throw FileNotFoundException(uri.toString())
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val file = fileOf(uri) ?: return 0
        rows.remove(ContentUris.parseId(uri))
        file.delete()
        return 1
    }

    /** The real file behind a row, or null for an unknown row. */
    fun fileOf(uri: Uri): File? {
        val row = rows[ContentUris.parseId(uri)] ?: return null
        val root = File(System.getProperty(ROOT) ?: "target/mediastore")
        return File(File(root, row.getAsString(MediaColumns.RELATIVE_PATH)), row.getAsString(MediaColumns.DISPLAY_NAME))
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    companion object {
        const val ROOT = "qrtransfer.mediastore"
    }
}
