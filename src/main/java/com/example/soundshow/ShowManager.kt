/*
 * Keeps the list of shows as a JSON array under one SharedPreferences key and the active show id
 * under another. Each operation reads the whole list with getShows, changes a copy and writes it
 * back whole with saveShows. On a fresh install getShows seeds one default show with buttons 1 to
 * 24 and makes it active. Deleting a show first clears its button config and sound files through
 * ConfigManager and FileMapManager, then removes it and moves the selection if needed. Selecting a
 * show also asks ConfigManager to clean repeated voice phrases.
 */
package com.example.soundshow

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gestor de shows / obras.
 *
 * Guarda los shows en SharedPreferences usando JSON y el show seleccionado.
 */
object ShowManager {

    /**
     * The button numbers are also the keys that cleanupShowResources passes to
     * ConfigManager.clearButtonConfig.
     */
    data class Show(
        val id: String,
        val name: String,
        val buttons: List<Int>
    )

    private const val PREFS_NAME = "shows"
    private const val KEY_SHOWS = "shows_json"
    private const val KEY_SELECTED = "selected_show"

    // ---------------------------------------------------------
    // OBTENER SHOWS
    // ---------------------------------------------------------
    fun getShows(context: Context): List<Show> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SHOWS, null)

        // A missing or blank value means first run: the default show is stored and selected before
        // returning, so later calls read it back from preferences.
        if (json.isNullOrBlank()) {
            val default = createDefaultShow()
            saveShows(context, listOf(default))
            setSelectedShowId(context, default.id)
            return listOf(default)
        }

        val result = mutableListOf<Show>()
        // JSONArray and parseShow throw JSONException on malformed text or a missing field, and
        // nothing here catches it.
        val arr = JSONArray(json)
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            result.add(parseShow(obj))
        }
        return result
    }

    // ---------------------------------------------------------
    // SHOW ACTIVO
    // ---------------------------------------------------------
    fun getSelectedShow(context: Context): Show {
        val shows = getShows(context)
        val id = getSelectedShowId(context)
        // If the stored id matches no show, the first show in stored order is used instead.
        return shows.firstOrNull { it.id == id } ?: shows.first()
    }

    /**
     * Cambia el show activo y limpia frases repetidas.
     * Devuelve las frases eliminadas.
     */
    fun selectShow(context: Context, showId: String): List<String> {
        // The id is stored without checking that a show with it exists; the returned list comes
        // from ConfigManager for this showId.
        setSelectedShowId(context, showId)
        // Validar y limpiar frases repetidas
        return ConfigManager.validateAndCleanVoicePhrases(context, showId)
    }

    // ---------------------------------------------------------
    // CREAR SHOW NUEVO
    // ---------------------------------------------------------
    fun createShow(context: Context, name: String): Show {
        val shows = getShows(context).toMutableList()
        // The id is the current time in milliseconds as text; the new show starts with buttons 1
        // to 10 and is made active.
        val newShow = Show(
            id = System.currentTimeMillis().toString(),
            name = name,
            buttons = (1..10).toList()
        )
        shows.add(newShow)
        saveShows(context, shows)
        setSelectedShowId(context, newShow.id)
        return newShow
    }

    // ---------------------------------------------------------
    // AÑADIR BOTÓN A UN SHOW
    // ---------------------------------------------------------
    fun addButton(context: Context, showId: String): Int {
        val shows = getShows(context).toMutableList()
        val index = shows.indexOfFirst { it.id == showId }
        // Returns -1 when no show has this id, and nothing is saved.
        if (index == -1) return -1

        // The new number is one above the highest, not the count: buttons [1, 2, 5] give 6, and an
        // empty list gives 1.
        val nuevoNumero = (shows[index].buttons.maxOrNull() ?: 0) + 1

        val nuevaLista = shows[index].buttons.toMutableList().apply { add(nuevoNumero) }
        shows[index] = shows[index].copy(buttons = nuevaLista)

        saveShows(context, shows)
        return nuevoNumero
    }

    fun removeButton(context: Context, showId: String, buttonId: Int) {
        val shows = getShows(context).toMutableList()
        val index = shows.indexOfFirst { it.id == showId }
        if (index == -1) return

        val nuevaLista = shows[index].buttons.toMutableList()
        // Removes the first element equal to buttonId, not the element at that index; an absent
        // number leaves the list unchanged, but it is still saved.
        nuevaLista.remove(buttonId)
        shows[index] = shows[index].copy(buttons = nuevaLista)

        saveShows(context, shows)
    }

    // ---------------------------------------------------------
    // BORRAR SHOW + LIMPIAR RECURSOS
    // ---------------------------------------------------------
    fun deleteShow(context: Context, showId: String): Boolean {
        val shows = getShows(context).toMutableList()
        // Refuses when only one show is left, so this method never empties the stored list; an
        // unknown id also returns false.
        if (shows.size <= 1) return false

        if (shows.none { it.id == showId }) return false

        // 1. Limpiar config asociada a cada botón
        cleanupShowResources(context, showId)

        // 2. Borrar de la lista
        shows.removeAll { it.id == showId }
        // Cleanup ran before this removal because cleanupShowResources looks the show up again
        // through getShows for its buttons; after removal it would fall back to 1 to 24.
        saveShows(context, shows)

        // Si estaba seleccionado, volver al primero
        if (getSelectedShowId(context) == showId) {
            // The size check above guarantees at least one show remains here.
            setSelectedShowId(context, shows.first().id)
        }

        return true
    }

    // ---------------------------------------------------------
    // ORDEN DE BOTONES
    // ---------------------------------------------------------
    fun updateButtonOrder(context: Context, showId: String, newOrder: List<Int>) {
        // An unknown showId leaves every show unchanged, but the list is still rewritten; newOrder
        // replaces the buttons exactly as given.
        val shows = getShows(context)
        val updated = shows.map {
            if (it.id == showId) it.copy(buttons = newOrder) else it
        }
        saveShows(context, updated)
    }

    // ---------------------------------------------------------
    // LIMPIEZA AVANZADA DE RECURSOS DE UN SHOW
    // ---------------------------------------------------------
    private fun cleanupShowResources(context: Context, showId: String) {
        val show = getShows(context).firstOrNull { it.id == showId }
        // When the show is not found, buttons 1 to 24, the default show's range, are cleared
        // instead.
        val buttons = show?.buttons ?: (1..24).toList() // fallback a todos

        // 1. Limpiar configuración
        buttons.forEach {
            ConfigManager.clearButtonConfig(context, showId, it.toString())
        }

        // 2. Limpiar mapa de ficheros inválidos
        FileMapManager.cleanupMissingFiles(context)

        val dir = context.filesDir

        // 3. Borrar ficheros del FileMapManager asociados al show
        val map = FileMapManager.getAllMappings(context)
        // Each file mapped to this show is deleted from filesDir, and its mapping is dropped even
        // if the delete fails or throws.
        map.filter { it.showId == showId }.forEach {
            try {
                File(dir, it.fileName).delete()
            } catch (_: Exception) {}
            FileMapManager.removeMapping(context, it.fileName)
        }

        // 4. Borrado por convención desde /files/
        val regex = Regex("^sound_${Regex.escape(showId)}_(\\d+)\\.mp3$")
        // Also removes files that follow the naming pattern but have no mapping. Regex.escape
        // keeps the id literal, so id default matches sound_default_12.mp3 but not
        // sound_default_x.mp3.
        dir.listFiles()?.toList().orEmpty().forEach { f ->
            if (regex.matches(f.name)) {
                try { f.delete() } catch (_: Exception) {}
            }
        }
    }

    // ---------------------------------------------------------
    // UTILIDADES INTERNAS
    // ---------------------------------------------------------
    private fun createDefaultShow(): Show {
        // The fixed id default matches the fallback in getSelectedShowId.
        return Show(
            id = "default",
            name = "Show principal",
            buttons = (1..24).toList()
        )
    }

    /**
     * Overwrites the whole stored list. apply updates the in-memory preferences at once and writes
     * to disk in the background, so a following getShows already sees the change.
     */
    private fun saveShows(context: Context, shows: List<Show>) {
        val arr = JSONArray()
        for (s in shows) arr.put(serializeShow(s))
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SHOWS, arr.toString())
            .apply()
    }

    private fun serializeShow(show: Show): JSONObject {
        val obj = JSONObject()
        obj.put("id", show.id)
        obj.put("name", show.name)
        val arr = JSONArray().apply { show.buttons.forEach { put(it) } }
        obj.put("buttons", arr)
        return obj
    }

    private fun parseShow(obj: JSONObject): Show {
        val id = obj.getString("id")
        val name = obj.getString("name")
        val arr = obj.getJSONArray("buttons")
        // Buttons are read in stored order; a non-integer entry makes getInt throw.
        val list = MutableList(arr.length()) { arr.getInt(it) }
        return Show(id, name, list)
    }

    private fun getSelectedShowId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // With no stored selection the id is default, which getSelectedShow resolves to the first
        // show if no show has that id.
        return prefs.getString(KEY_SELECTED, null) ?: "default"
    }

    private fun setSelectedShowId(context: Context, id: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED, id)
            .apply()
    }
}
