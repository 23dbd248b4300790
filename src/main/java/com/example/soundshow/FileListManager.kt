/*
 * Lists sound files kept directly in the app's private files directory and deletes single files.
 * Matching uses the extension only.
 */
package com.example.soundshow

import android.content.Context
import java.io.File
import java.util.Locale

object FileListManager {
    fun getSoundFiles(context: Context): List<File> {
        val dir = context.filesDir
        // listFiles returns null when the directory cannot be read, and that becomes an empty
        // list.
        val archivos = dir.listFiles()?.toList() ?: emptyList()
        return archivos.filter {
            val name = it.name.lowercase(Locale.getDefault())
            // Extensions are compared after lowercasing, so "Intro.MP3" is included. Results are
            // ordered newest first.
            it.isFile && (
                name.endsWith(".mp3") ||
                name.endsWith(".wav") ||
                name.endsWith(".m4a") ||
                name.endsWith(".aac") ||
                name.endsWith(".ogg")
            )
        }.sortedByDescending { it.lastModified() }
    }

    fun deleteFile(file: File): Boolean {
        return try {
            file.delete()
        } catch (e: Exception) {
            // Any exception during deletion is reported as false, the same as a failed delete.
            false
        }
    }
}
