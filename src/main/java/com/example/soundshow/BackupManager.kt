package com.example.soundshow

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gestor de copia de seguridad y restauración de un show
 */
object BackupManager {

    /**
     * Prepara un ZIP con todos los archivos de audio + show_config.json del show.
     * Devuelve el ZIP creado.
     */
    fun createBackupZip(context: Context, showId: String): File? {
        try {
            val show = ShowManager.getShows(context).find { it.id == showId } ?: return null
            // Spaces and slashes are replaced, so the file stays in the cache folder. Other
            // characters in the show name go into the cache file name unchanged.
            val safeName = show.name.replace(" ", "_").replace("/", "_")
            val zipFile = File(context.cacheDir, "backup_${safeName}.zip")
            // An earlier backup of the same show is removed before a new one is written.
            if (zipFile.exists()) zipFile.delete()

            // Construir la config como JSON
            val configJson = buildConfigJson(context, show)

            // Reunir los archivos de audio físicos
            val audioFiles = mutableListOf<File>()
            show.buttons.forEach { buttonNum ->
                val config = ConfigManager.loadButtonConfig(context, showId, buttonNum.toString())
                if (config.filePath.isNotEmpty()) {
                    val f = File(config.filePath)
                    if (f.exists() && audioFiles.none { it.absolutePath == f.absolutePath }) {
                        audioFiles.add(f)
                    }
                }
            }

            ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                // Escribir show_config.json
                val configEntry = ZipEntry("show_config.json")
                zos.putNextEntry(configEntry)
                zos.write(configJson.toString(2).toByteArray(Charsets.UTF_8))
                zos.closeEntry()

                // Escribir cada archivo de audio
                audioFiles.forEach { audioFile ->
                    val entry = ZipEntry("audio/${audioFile.name}")
                    zos.putNextEntry(entry)
                    audioFile.inputStream().use { fis -> fis.copyTo(zos) }
                    zos.closeEntry()
                }
            }

            return zipFile
        } catch (e: Exception) {
            // Any failure, including an I/O error while zipping, yields null instead of a partial
            // file reference.
            e.printStackTrace()
            return null
        }
    }

    /**
     * Restaura un show desde un ZIP en la carpeta interna de la app.
     * Los audios se escriben en la carpeta interna y se crea un show nuevo con la config del ZIP.
     */
    fun restoreFromZipUri(context: Context, uri: Uri): Pair<Boolean, List<String>> {
        try {
            // Paso 1: leer el ZIP - la config a memoria y los audios a la carpeta interna
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return Pair(false, emptyList())

            var configBytes: ByteArray? = null
            val audioFiles = mutableMapOf<String, File>() // fileName -> File

            ZipInputStream(inputStream.buffered()).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    when {
                        entry.name == "show_config.json" -> {
                            // readBytes reads only this entry. If the name appears twice, the
                            // later copy replaces the earlier one.
                            configBytes = zis.readBytes()
                        }
                        entry.name.startsWith("audio/") -> {
                            val fileName = entry.name.removePrefix("audio/")
                            if (fileName.isNotEmpty()) {
                                val tempFile = File(context.filesDir, fileName)
                                // Saltar los nombres que salen de la carpeta interna (../)
                                if (tempFile.canonicalPath.startsWith(context.filesDir.canonicalPath + File.separator)) {
                                    // copyTo reads only the current entry's bytes, stopping at the
                                    // end of this entry rather than the whole archive.
                                    FileOutputStream(tempFile).use { fos -> zis.copyTo(fos) }
                                    audioFiles[fileName] = tempFile
                                }
                            }
                        }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }

            // Paso 2: interpretar la config
            val config = configBytes ?: return Pair(false, emptyList())
            val configJson = JSONObject(String(config, Charsets.UTF_8))
            val showName = configJson.getString("showName")
            val buttonOrderJson = configJson.getJSONArray("buttonOrder")
            // A non-integer element makes getInt throw, which falls through to the catch and
            // returns false.
            val buttonOrder = (0 until buttonOrderJson.length()).map { buttonOrderJson.getInt(it) }

            // Paso 3: crear un show nuevo
            val newShow = ShowManager.createShow(context, showName)

            // Aplicar el orden de botones de la copia
            ShowManager.updateButtonOrder(context, newShow.id, buttonOrder)

            // Paso 4: reconstruir la config de los botones
            val buttonsJson = configJson.getJSONArray("buttons")
            for (i in 0 until buttonsJson.length()) {
                val btnJson = buttonsJson.getJSONObject(i)
                val buttonNum = btnJson.getString("buttonId")
                val audioFileName = btnJson.optString("audioFileName", "")
                val tempFile = audioFiles[audioFileName]
                val newPath = tempFile?.absolutePath ?: ""

                // When a key is absent, the opt defaults apply: fadeIn 3, fadeOut 2, volume 100,
                // repeatCount 1, and zero trims.
                val buttonConfig = ButtonConfig(
                    name = btnJson.optString("name", ""),
                    phrase = btnJson.optString("phrase", ""),
                    filePath = newPath,
                    loop = btnJson.optBoolean("loop", false),
                    originalName = btnJson.optString("originalName", ""),
                    fadeInSec = btnJson.optInt("fadeInSec", 3),
                    fadeOutSec = btnJson.optInt("fadeOutSec", 2),
                    volume = btnJson.optInt("volume", 100),
                    playAfterPrevious = btnJson.optBoolean("playAfterPrevious", false),
                    playWithPrevious = btnJson.optBoolean("playWithPrevious", false),
                    startDelaySec = btnJson.optDouble("startDelaySec", 0.0).toFloat(),
                    repeatCount = btnJson.optInt("repeatCount", 1),
                    trimStartMs = btnJson.optInt("trimStartMs", 0),
                    trimEndMs = btnJson.optInt("trimEndMs", 0),
                    isBackground = btnJson.optBoolean("isBackground", false)
                )

                // Guardar la config con ConfigManager
                ConfigManager.saveButtonConfig(context, newShow.id, buttonNum, buttonConfig)

                // Guardar el mapping con FileMapManager
                if (audioFileName.isNotEmpty() && newPath.isNotEmpty()) {
                    FileMapManager.saveMapping(context, audioFileName, newShow.id, buttonNum, showName, buttonConfig.originalName)
                }
            }

            // Paso 5: cargar el show nuevo
            val freshShows = ShowManager.selectShow(context, newShow.id)

            return Pair(true, freshShows)
        } catch (e: Exception) {
            // Any parse or I/O failure is reported as false with an empty list.
            e.printStackTrace()
            return Pair(false, emptyList())
        }
    }

    private fun buildConfigJson(context: Context, show: ShowManager.Show): JSONObject {
        val root = JSONObject()
        root.put("showName", show.name)
        root.put("backupVersion", 1)

        // Guardar el orden de los botones para una restauración exacta
        val buttonOrderArray = JSONArray()
        show.buttons.forEach { btnNum -> buttonOrderArray.put(btnNum) }
        root.put("buttonOrder", buttonOrderArray)

        val buttonsArray = JSONArray()
        show.buttons.forEach { buttonNum ->
            val config = ConfigManager.loadButtonConfig(context, show.id, buttonNum.toString())
            val btnObj = JSONObject()
            // The button number is written as a string because restore reads it back with
            // getString.
            btnObj.put("buttonId", buttonNum.toString())
            btnObj.put("name", config.name)
            btnObj.put("phrase", config.phrase)
            btnObj.put("loop", config.loop)
            btnObj.put("originalName", config.originalName)
            btnObj.put("fadeInSec", config.fadeInSec)
            btnObj.put("fadeOutSec", config.fadeOutSec)
            btnObj.put("volume", config.volume)
            btnObj.put("playAfterPrevious", config.playAfterPrevious)
            btnObj.put("playWithPrevious", config.playWithPrevious)
            // The value is stored as a Double. Restore reads it with optDouble and converts it
            // back to Float.
            btnObj.put("startDelaySec", config.startDelaySec.toDouble())
            btnObj.put("repeatCount", config.repeatCount)
            btnObj.put("trimStartMs", config.trimStartMs)
            btnObj.put("trimEndMs", config.trimEndMs)
            btnObj.put("isBackground", config.isBackground)
            // Nombre del archivo de audio, para enlazarlo con su entrada en audio/ del ZIP
            btnObj.put("audioFileName", if (config.filePath.isNotEmpty()) File(config.filePath).name else "")
            buttonsArray.put(btnObj)
        }
        root.put("buttons", buttonsArray)

        return root
    }
}
