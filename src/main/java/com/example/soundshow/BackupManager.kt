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
 * מנהל גיבוי ושחזור עמוד עבודה 🎛️
 */
object BackupManager {

    /**
     * מכין קובץ ZIP עם כל קבצי השמע + show_config.json של העמוד.
     * מחזיר את קובץ ה-ZIP שנוצר.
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

            // בנה את ה-config כ-JSON
            val configJson = buildConfigJson(context, show)

            // אסוף קבצי שמע פיזיים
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
                // כתוב את show_config.json
                val configEntry = ZipEntry("show_config.json")
                zos.putNextEntry(configEntry)
                zos.write(configJson.toString(2).toByteArray(Charsets.UTF_8))
                zos.closeEntry()

                // כתוב כל קובץ שמע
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
     * שחזר עמוד עבודה מקובץ ZIP לתיקיה הפנימית של האפליקציה.
     * קבצי השמע נכתבים לתיקיה הפנימית, ונוצר עמוד חדש עם הקונפיג מה-ZIP.
     */
    fun restoreFromZipUri(context: Context, uri: Uri): Pair<Boolean, List<String>> {
        try {
            // שלב 1: קרא את ה-ZIP - הקונפיג לזיכרון וקבצי השמע לתיקיה הפנימית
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
                                // דלג על שמות שיוצאים מחוץ לתיקיה הפנימית (../)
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

            // שלב 2: פענח את ה-config
            val config = configBytes ?: return Pair(false, emptyList())
            val configJson = JSONObject(String(config, Charsets.UTF_8))
            val showName = configJson.getString("showName")
            val buttonOrderJson = configJson.getJSONArray("buttonOrder")
            // A non-integer element makes getInt throw, which falls through to the catch and
            // returns false.
            val buttonOrder = (0 until buttonOrderJson.length()).map { buttonOrderJson.getInt(it) }

            // שלב 3: צור עמוד חדש
            val newShow = ShowManager.createShow(context, showName)

            // החל את סדר הכפתורים מהגיבוי
            ShowManager.updateButtonOrder(context, newShow.id, buttonOrder)

            // שלב 4: בנה מחדש את הקונפיג של הכפתורים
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

                // שמור config באמצעות ConfigManager
                ConfigManager.saveButtonConfig(context, newShow.id, buttonNum, buttonConfig)

                // שמור mapping באמצעות FileMapManager
                if (audioFileName.isNotEmpty() && newPath.isNotEmpty()) {
                    FileMapManager.saveMapping(context, audioFileName, newShow.id, buttonNum, showName, buttonConfig.originalName)
                }
            }

            // שלב 5: טען את העמוד החדש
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

        // שמור את סדר הכפתורים לשחזור מדויק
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
            // שם קובץ השמע, לקישור לרשומה בתיקיית audio/ ב-ZIP 🗺️
            btnObj.put("audioFileName", if (config.filePath.isNotEmpty()) File(config.filePath).name else "")
            buttonsArray.put(btnObj)
        }
        root.put("buttons", buttonsArray)

        return root
    }
}
