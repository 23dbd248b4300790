/*
 * Keeps, for each sound file name, a JSON record that links the file to a show and button, stored
 * in the "filemap" SharedPreferences under the file name as key. Beside those records, an index of
 * all known names is kept as a JSON array under KEY_ALL_FILES, because the records themselves
 * cannot be listed by type. saveMapping and removeMapping change a record and the index together.
 * getAllMappings walks the index and parses each record in turn. cleanupMissingFiles drops both
 * record and index entry for names that are no longer files in filesDir.
 */
package com.example.soundshow

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object FileMapManager {
    private const val PREFS_NAME = "filemap"
    private const val KEY_ALL_FILES = "__all_files__"

    /**
     * fileName is both the preferences key and the name compared against filesDir entries during
     * cleanup.
     */
    data class Mapping(
        val fileName: String,
        val showId: String,
        val buttonId: String,
        val showName: String,
        val originalTitle: String
    )

    fun saveMapping(
        context: Context,
        fileName: String,
        showId: String,
        buttonId: String,
        showName: String,
        originalTitle: String
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val json = JSONObject().apply {
            put("fileName", fileName)
            put("showId", showId)
            put("buttonId", buttonId)
            put("showName", showName)
            put("originalTitle", originalTitle)
        }.toString()

        /**
         * This overwrites any earlier record for the same name. apply() updates the in-memory
         * preferences at once, so the index read just below sees the new state.
         */
        prefs.edit().putString(fileName, json).apply()

        // Agrega al índice general si no está
        val all = getAllFileNames(context).toMutableList()
        /**
         * The contains check keeps the index free of duplicates, so saving the same file twice
         * leaves one entry.
         */
        if (!all.contains(fileName)) {
            all.add(fileName)
            saveAllFileNames(context, all)
        }
    }

    fun getMapping(context: Context, fileName: String): Mapping? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An unknown name yields null rather than a default Mapping.
        val json = prefs.getString(fileName, null) ?: return null
        return try {
            val obj = JSONObject(json)
            // Missing fields fall back to defaults. For example, a record holding only fileName
            // gives showId "default", showName "Show", and empty buttonId and originalTitle.
            Mapping(
                fileName = obj.optString("fileName", fileName),
                showId = obj.optString("showId", "default"),
                buttonId = obj.optString("buttonId", ""),
                showName = obj.optString("showName", "Show"),
                originalTitle = obj.optString("originalTitle", "")
            )
        } catch (e: Exception) {
            // A record that is not valid JSON becomes null, which getAllMappings skips.
            null
        }
    }

    fun removeMapping(context: Context, fileName: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(fileName).apply()

        val all = getAllFileNames(context).toMutableList()
        // remove returns true only when the name was present, so the index is rewritten only if it
        // changed.
        if (all.remove(fileName)) saveAllFileNames(context, all)
    }

    fun getAllMappings(context: Context): List<Mapping> {
        val names = getAllFileNames(context)
        val out = ArrayList<Mapping>()
        for (n in names) {
            // Names without a readable record are dropped silently. The result keeps the index
            // order.
            getMapping(context, n)?.let { out.add(it) }
        }
        return out
    }

    /**
     * Limpia mappings de archivos que ya no existen en filesDir.
     */
    fun cleanupMissingFiles(context: Context) {
        val dir = context.filesDir
        // If listFiles returns null, the set is empty, so every indexed name counts as missing and
        // is removed.
        val existing = dir.listFiles()?.map { it.name }?.toSet() ?: emptySet()
        val all = getAllFileNames(context).toMutableList()
        var changed = false
        // The loop walks a copy because `all` is modified inside it.
        for (name in all.toList()) {
            if (name !in existing) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().remove(name).apply()
                all.remove(name)
                changed = true
            }
        }
        // The index is written once at the end, and only if at least one name was removed.
        if (changed) saveAllFileNames(context, all)
    }

    // ---- internos ----
    private fun getAllFileNames(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An index that does not exist yet reads as an empty list.
        val raw = prefs.getString(KEY_ALL_FILES, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<String>()
            for (i in 0 until arr.length()) {
                val s = arr.optString(i, "")
                // Blank entries are skipped, so they never reach callers.
                if (s.isNotBlank()) out.add(s)
            }
            out
        } catch (e: Exception) {
            // An unparsable index reads as empty, so the next saveAllFileNames replaces it with
            // whatever list that caller builds.
            emptyList()
        }
    }

    private fun saveAllFileNames(context: Context, files: List<String>) {
        val arr = JSONArray()
        files.forEach { arr.put(it) }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // This replaces the whole stored array. It does not merge with it.
        prefs.edit().putString(KEY_ALL_FILES, arr.toString()).apply()
    }
}
