/*
 * Serves files from one folder to code that expects picked documents behind a content uri. uriOf
 * records the file's folder in the shared dir field and registers the provider under authority
 * audio.test. openFile then opens the uri's last segment from that folder read-only. query answers
 * with that segment as the display name, and the write methods change nothing.
 */
package com.example.soundshow

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File

/** The document picker's side: serves the files of [dir] by name, as content://audio.test/NAME. */
class AudioFileProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Only the display-name column is returned, whatever projection or selection is asked for.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "audio/wav"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        lateinit var dir: File

        /** Registers the provider and gives the uri of [file]. */
        fun uriOf(file: File): Uri {
            // dir is shared by all instances, so each call points every served uri at this file's
            // folder.
            dir = file.parentFile!!
            Robolectric.setupContentProvider(AudioFileProvider::class.java, "audio.test")
            return Uri.parse("content://audio.test/${file.name}")
        }
    }
}
