package com.example.soundshow

import android.content.Context
import android.util.Log
import org.vosk.Model
import org.vosk.Recognizer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object VoskHub {

    private const val MODEL_ASSET_NAME = "model.zip"
    private const val MODEL_DIR_NAME = "model-es"

    var model: Model? = null

    private var isLoading = false
    private val listeners = mutableListOf<() -> Unit>()
    private val errorListeners = mutableListOf<(String) -> Unit>()

    fun isModelLoaded(): Boolean = model != null

    /**
     * Carga el modelo de forma asíncrona.
     * @param context Contexto de la aplicación.
     * @param onReady Se ejecuta cuando el modelo está listo (en hilo de fondo).
     * @param onError Se ejecuta si ocurre un error.
     */
    fun loadModel(
        context: Context,
        onReady: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // When the model is already loaded, onReady runs synchronously on the caller's thread.
        if (model != null) {
            onReady()
            return
        }

        // Si ya se está cargando, agregamos los callbacks a la lista de espera.
        // The lists are shared with the loader thread, so they are used under their lock.
        synchronized(listeners) {
            if (isLoading) {
                listeners.add(onReady)
                errorListeners.add(onError)
                return
            }
            isLoading = true
        }

        // Extraction and Model construction run on a new thread, so onReady and onError are
        // invoked on that thread.
        Thread {
            try {
                val baseDir = File(context.filesDir, MODEL_DIR_NAME)

                // 1) Asegurar archivos
                if (!isModelValid(baseDir)) {
                    Log.d("VOSK", "Modelo no encontrado o corrupto. Extrayendo de assets...")
                    // Clears leftovers from an earlier partial extraction before unpacking again.
                    deleteRecursive(baseDir) // Limpieza preventiva
                    
                    context.assets.open(MODEL_ASSET_NAME).use { zipStream ->
                        unzip(zipStream, context.filesDir)
                    }

                    // 2) Buscar carpeta descomprimida
                    val unzipped = context.filesDir.listFiles()
                        ?.firstOrNull { it.isDirectory && it.name.startsWith("vosk-model-small-es") }
                        ?: throw IOException("No se encontró la carpeta descomprimida del modelo")

                    // 3) Renombrar
                    unzipped.renameTo(baseDir)
                }

                // 4) Crear modelo
                Log.d("VOSK", "Cargando modelo desde: ${baseDir.absolutePath}")
                model = Model(baseDir.absolutePath)

                val waiting = synchronized(listeners) {
                    isLoading = false
                    errorListeners.clear()
                    listeners.toList().also { listeners.clear() }
                }
                onReady()
                waiting.forEach { it() } // Notificar otros solicitantes

            } catch (e: Exception) {
                // isLoading is cleared on both paths, so a later call can start a new load after a
                // failure. Callers that waited for this load hear of the failure too.
                val msg = "Error configurando voz: ${e.message}"
                val waiting = synchronized(listeners) {
                    isLoading = false
                    listeners.clear()
                    errorListeners.toList().also { errorListeners.clear() }
                }
                Log.e("VOSK", "Error setup model", e)
                onError(msg)
                waiting.forEach { it(msg) }
            }
        }.start()
    }

    /**
     * Crea un reconocedor listo para usar (con gramática opcional).
     */
    fun getRecognizer(grammar: String? = null): Recognizer? {
        model?.let { m ->
            return try {
                // A null or empty grammar selects open vocabulary; otherwise the JSON grammar
                // restricts recognition to its phrases.
                if (!grammar.isNullOrEmpty()) {
                    // Strict mode: only listen for these phrases
                    Recognizer(m, 16000f, grammar)
                } else {
                    // Open mode: listen for anything in the model
                    Recognizer(m, 16000f)
                }
            } catch (e: Exception) {
                Log.e("VOSK", "Error creating recognizer with grammar", e)
                // A rejected grammar yields null, which VoiceController reports as a null
                // recognizer.
                null
            }
        }
        // Returns null while no model is loaded.
        return null
    }

    private fun isModelValid(dir: File): Boolean {
        if (!dir.exists() || !dir.isDirectory) return false
        // Check for a crucial config file
        val conf = File(dir, "conf")
        return conf.exists() 
    }

    private fun unzip(inputStream: InputStream, targetDir: File) {
        ZipInputStream(inputStream).use { zis ->
            var entry: ZipEntry?
            while (zis.nextEntry.also { entry = it } != null) {
                val outFile = File(targetDir, entry!!.name)
                if (entry!!.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Parent folders are created here because a file entry may come without its
                    // directory entry, or before it.
                    outFile.parentFile?.mkdirs()
                    outFile.outputStream().use { out -> zis.copyTo(out) }
                }
            }
        }
    }

    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { deleteRecursive(it) }
        }
        // Children are deleted first because File.delete fails on a non-empty directory.
        fileOrDirectory.delete()
    }
}
