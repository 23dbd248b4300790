/*
 * Stores per-button playback settings in the "buttons" shared preferences, one key per field, each
 * built from a prefix plus a field suffix. Reads clamp or default each field, writes clamp or
 * floor the numeric fields, and clearing removes the same fifteen suffixes that saving writes, so
 * the three lists must stay in step. Voice phrases are compared after accent and case
 * normalization, so the first owner of a phrase keeps it and later duplicates are blanked. File
 * cleanup walks every show's buttons and drops any config that points at a given path.
 */
package com.example.soundshow

import android.content.Context
import androidx.core.content.edit
import java.text.Normalizer
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object ConfigManager {

    /**
     * Keeps fade seconds within 0..15, e.g. 20 becomes 15 and -2 becomes 0; applied on both load
     * and save, so out-of-range stored values never reach callers.
     */
    private fun clampFade(sec: Int) = min(15, max(0, sec))

    /**
     * The five command ids ignore showId and share one key across all shows; other ids get the
     * show prefix, e.g. ("s1", "3") gives "s1_3", (null, "3") gives "default_3", and ("s1",
     * "STOP") gives "STOP".
     */
    private fun keyPrefix(showId: String?, id: String): String {
        val isGlobal = id == "PLAY_SHOW" || id == "STOP" || id == "PAUSE" || id == "RESUME" || id == "UNDO"
        return if (isGlobal) id else "${showId ?: "default"}_$id"
    }

    fun loadButtonConfig(context: Context, showId: String?, id: String): ButtonConfig {
        val sp = context.getSharedPreferences("buttons", Context.MODE_PRIVATE)
        val k = keyPrefix(showId, id)
        
        // Missing keys fall back to 3 s fade in, 2 s fade out, volume 100 and repeat 1; volume and
        // the trim and repeat values are returned unclamped.
        val fin = clampFade(sp.getInt("${k}_fadeInSec", 3))
        val fout = clampFade(sp.getInt("${k}_fadeOutSec", 2))
        val volume = sp.getInt("${k}_volume", 100)

        return ButtonConfig(
            name = sp.getString("${k}_name", "") ?: "",
            phrase = sp.getString("${k}_phrase", "") ?: "",
            filePath = sp.getString("${k}_file", "") ?: "",
            loop = sp.getBoolean("${k}_loop", false),
            originalName = sp.getString("${k}_originalName", "") ?: "",
            fadeInSec = fin,
            fadeOutSec = fout,
            volume = volume,
            playAfterPrevious = sp.getBoolean("${k}_playAfterPrev", false),
            playWithPrevious = sp.getBoolean("${k}_playWithPrev", false),
            startDelaySec = try { sp.getFloat("${k}_startDelaySec", 0f) } catch (_:Exception) { sp.getInt("${k}_startDelaySec", 0).toFloat() },
            repeatCount = sp.getInt("${k}_repeatCount", 1),
            trimStartMs = sp.getInt("${k}_trimStartMs", 0),
            trimEndMs = sp.getInt("${k}_trimEndMs", 0),
            isBackground = sp.getBoolean("${k}_isBackground", false)
        )
    }

    /**
     * Overwrites all fifteen fields at once; negative delay, repeat and trim values are stored as
     * 0, but volume is written as given.
     */
    fun saveButtonConfig(context: Context, showId: String?, id: String, conf: ButtonConfig) {
        val sp = context.getSharedPreferences("buttons", Context.MODE_PRIVATE)
        val k = keyPrefix(showId, id)
        sp.edit {
            putString("${k}_name", conf.name)
            putString("${k}_phrase", conf.phrase)
            putString("${k}_file", conf.filePath)
            putBoolean("${k}_loop", conf.loop)
            putString("${k}_originalName", conf.originalName)
            putInt("${k}_fadeInSec", clampFade(conf.fadeInSec))
            putInt("${k}_fadeOutSec", clampFade(conf.fadeOutSec))
            putInt("${k}_volume", conf.volume)
            putBoolean("${k}_playAfterPrev", conf.playAfterPrevious)
            putBoolean("${k}_playWithPrev", conf.playWithPrevious)
            putFloat("${k}_startDelaySec", max(0f, conf.startDelaySec))
            putInt("${k}_repeatCount", conf.repeatCount.coerceAtLeast(0))
            putInt("${k}_trimStartMs", conf.trimStartMs.coerceAtLeast(0))
            putInt("${k}_trimEndMs", conf.trimEndMs.coerceAtLeast(0))
            putBoolean("${k}_isBackground", conf.isBackground)
        }
    }

    /**
     * Removes the exact suffixes written by saveButtonConfig; a field added there must be added
     * here too or it survives a clear.
     */
    fun clearButtonConfig(context: Context, showId: String?, id: String) {
        val sp = context.getSharedPreferences("buttons", Context.MODE_PRIVATE)
        val k = keyPrefix(showId, id)
        sp.edit {
            remove("${k}_name")
            remove("${k}_phrase")
            remove("${k}_file")
            remove("${k}_loop")
            remove("${k}_originalName")
            remove("${k}_fadeInSec")
            remove("${k}_fadeOutSec")
            remove("${k}_volume")
            remove("${k}_playAfterPrev")
            remove("${k}_playWithPrev")
            remove("${k}_startDelaySec")
            remove("${k}_repeatCount")
            remove("${k}_trimStartMs")
            remove("${k}_trimEndMs")
            remove("${k}_isBackground")
        }
    }

    /**
     * Returns one Spanish message per phrase that was blanked, empty when no duplicates exist.
     */
    fun validateAndCleanVoicePhrases(context: Context, showId: String): List<String> {
        val usedPhrases = mutableSetOf<String>()
        val removedMessages = mutableListOf<String>()

        fun checkAndClean(id: String, displayName: String) {
            val config = loadButtonConfig(context, showId, id)
            val phrase = normalizePhrase(config.phrase)
            // Blank phrases never claim a slot, so any number of buttons may have no phrase.
            if (phrase.isNotEmpty()) {
                if (usedPhrases.contains(phrase)) {
                    // Only the phrase is blanked; the rest of the config is rewritten unchanged.
                    saveButtonConfig(context, showId, id, config.copy(phrase = ""))
                    removedMessages.add("$displayName (frase eliminada: '${config.phrase}')")
                } else {
                    usedPhrases.add(phrase)
                }
            }
        }
        // Order sets priority: the commands claim phrases before any button, so a button reusing
        // "stop" loses it, not the STOP command.
        checkAndClean("PLAY_SHOW", "Comando PLAY SHOW")
        checkAndClean("STOP", "Comando STOP")
        checkAndClean("PAUSE", "Comando PAUSA")
        checkAndClean("RESUME", "Comando REANUDAR")
        checkAndClean("UNDO", "Comando DESHACER")

        // SOLO validar botones ya existentes en el show actual (o todos si no se define show)
        val show = ShowManager.getShows(context).firstOrNull { it.id == showId }
        // An unknown show checks buttons 1..24; a known show with an empty list checks no buttons,
        // unlike cleanConfigsForFile.
        val buttonIds = show?.buttons ?: (1..24).toList()
        
        buttonIds.forEach { num -> checkAndClean(num.toString(), "Botón $num") }
        return removedMessages
    }

    /**
     * Lowercases with Spanish rules, trims, splits accents off via NFD and strips the marks, e.g.
     * "  Canción Ñ " gives "cancion n".
     */
    fun normalizePhrase(texto: String): String {
        val lowercased = texto.lowercase(Locale("es", "ES"))
        val trimmed = lowercased.trim()
        val decomposed = Normalizer.normalize(trimmed, Normalizer.Form.NFD)
        val diacriticsRegex = "\\p{InCombiningDiacriticalMarks}+".toRegex()
        return diacriticsRegex.replace(decomposed, "")
    }

    // Compatibilidad
    fun loadButtonConfig(context: Context, id: String) = loadButtonConfig(context, null, id)
    /**
     * Null showId routes button ids to the "default" prefix, while command ids stay global.
     */
    fun saveButtonConfig(context: Context, id: String, conf: ButtonConfig) = saveButtonConfig(context, null, id, conf)
    fun clearButtonConfig(context: Context, id: String) = clearButtonConfig(context, null, id)

    fun cleanConfigsForFile(context: Context, absolutePath: String) {
        if (absolutePath.isBlank()) return
        // Shows with an empty button list are scanned as 1..24; a matching path clears every field
        // of that button.
        ShowManager.getShows(context).forEach { show ->
            (show.buttons.ifEmpty { (1..24).toList() }).forEach { id ->
                val config = loadButtonConfig(context, show.id, id.toString())
                if (config.filePath == absolutePath) {
                    clearButtonConfig(context, show.id, id.toString())
                }
            }
        }
        // Among the command ids only PLAY_SHOW and STOP are checked; null showId is enough because
        // their keys ignore the show.
        val pPlay = loadButtonConfig(context, null, "PLAY_SHOW")
        if (pPlay.filePath == absolutePath) clearButtonConfig(context, null, "PLAY_SHOW")
        val pStop = loadButtonConfig(context, null, "STOP")
        if (pStop.filePath == absolutePath) clearButtonConfig(context, null, "STOP")
    }
}
