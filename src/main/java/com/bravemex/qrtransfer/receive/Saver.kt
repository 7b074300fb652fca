package com.bravemex.qrtransfer.receive

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import com.bravemex.qrtransfer.core.FileNames
import com.bravemex.qrtransfer.core.ReceivedFile

import java.io.IOException
import java.util.Locale

object Saver {
    private const val FOLDER = "QR Transfer"

    /** "type/subtype": lowercase token characters only, each part
     * length-capped. Declared types are untrusted sender input. */
    private val MIME_RE = Regex(
        "^[a-z0-9][a-z0-9!#\$&^_.+-]{0,63}/[a-z0-9][a-z0-9!#\$&^_.+-]{0,126}$",
    )

    /** A safe MediaStore MIME type: parameters ("text/plain; charset=...")
     * are dropped and invalid declarations fall back to
     * "application/octet-stream". */
    fun mimeType(declared: String): String {
        // "Text/Plain; charset=utf-8" becomes "text/plain".
        val type = declared.lowercase(Locale.ROOT).substringBefore(';').trim()
        return if (MIME_RE.matches(type)) type else "application/octet-stream"
    }

    /**
     * Write the verified file to Downloads/QR Transfer. On any failure
     * mid-write the half-written MediaStore item is removed. Returns the
     * row's content URI.
     */
    fun save(context: Context, file: ReceivedFile): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            // The name comes from the sender, so it is sanitized before it becomes a file name.
            put(MediaStore.MediaColumns.DISPLAY_NAME, FileNames.sanitize(file.meta.name))
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.meta.type))
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER,
            )
            // The item stays pending, and hidden from other apps, until the write finishes and
            // this is set back to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // If insert fails, no row exists yet, so there is nothing to delete.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Downloads is not available")
        try {
            // A null stream is a failure, and the catch below then removes the row.
            resolver.openOutputStream(uri)?.use { it.write(file.data) }
                ?: throw IOException("Could not open the output file")
            val done = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(uri, done, null, null)
            return uri
        } catch (e: Exception) {
            // Removes the half-written row, then rethrows so the caller can turn it into
            // Outcome.Failed.
            resolver.delete(uri, null, null)
            throw e
        }
    }
}
