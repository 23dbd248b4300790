/*
 * Runs offline Spanish speech recognition and turns recognized text into phrase callbacks. start
 * asks VoskHub to load the model, then builds a recognizer with the optional grammar on the main
 * looper and feeds it to a SpeechService at 16000 Hz with this object as listener. Final results
 * are parsed, lowercased and stripped of accents, filtered by an average-confidence threshold from
 * shared preferences, and passed to onPhrase. Status text goes to onStatus, including dots
 * animated every 500 ms while listening. isRunning, isStarting and isPaused are shared by the
 * public calls, the ready callback and the animation loop.
 */
package com.example.soundshow

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import java.text.Normalizer
import java.util.Locale

class VoiceController(
    private val context: Context,
    private val onPhrase: (String) -> Unit,
    private val onStatus: ((String) -> Unit)? = null
) : RecognitionListener {

    private var speechService: SpeechService? = null
    private var isRunning = false
    /**
     * True from start until the posted ready callback or stop runs; the ready callback starts the
     * recognizer only while this is still set.
     */
    private var isStarting = false
    private var isPaused = false
    private var currentGrammar: String? = null

    private val handler = Handler(Looper.getMainLooper())
    private val animRunnable = object : Runnable {
        override fun run() {
            if (isRunning && !isPaused) {
                // The dot count cycles 0 to 3 with the clock: at 1750 ms, 1750 / 500 = 3 and 3 % 4
                // = 3, giving "Escuchando...".
                val dots = ".".repeat(((System.currentTimeMillis() / 500) % 4).toInt())
                onStatus?.invoke("Escuchando$dots")
                // Reschedules itself, so the loop ends at the first tick that finds the controller
                // stopped or paused.
                handler.postDelayed(this, 500)
            }
        }
    }

    fun start(grammarJson: String? = null) {
        // Only a running recognizer returns here. A second call during a load replaces
        // currentGrammar, and the recognizer is built with whichever grammar is current when the
        // ready callback runs.
        if (isRunning) return
        isStarting = true
        this.currentGrammar = grammarJson
        
        onStatus?.invoke("Iniciando voz offline...")
        
        // Load the model, then start the recognizer on the main thread
        VoskHub.loadModel(
            context,
            onReady = {
                handler.post {
                    // Posted to the main looper because onReady may run on the loader thread, and
                    // the listener and the animation both live on the main thread. Only the first
                    // ready callback starts, and none after a stop during the load.
                    if (isStarting) {
                        isStarting = false
                        iniciarReconocedor()
                    }
                }
            },
            onError = { msg ->
                handler.post {
                    onStatus?.invoke(msg)
                }
            }
        )
    }

    private fun iniciarReconocedor() {
        try {
            // VoskHub returns null when no model is loaded or when building the Recognizer threw.
            val rec = VoskHub.getRecognizer(currentGrammar)
            if (rec == null) {
                onStatus?.invoke("Error: Reconocedor nulo")
                return
            }

            rec.setWords(true) // Enable word entries for confidence
            
            // Se usa el service con el Recognizer de la HUB
            speechService = SpeechService(rec, 16000.0f)
            speechService?.startListening(this)
            
            // These flags change only after startListening returns, so after an exception
            // isRunning stays false and start can be tried again.
            isRunning = true
            isPaused = false
            
            handler.post(animRunnable)
            
        } catch (e: Exception) {
            onStatus?.invoke("Error iniciando: ${e.message}")
        }
    }

    fun stop() {
        // Clearing speechService afterwards turns later pause and resume calls into no-ops through
        // the safe calls.
        speechService?.stop()
        speechService?.shutdown()
        speechService = null
        isRunning = false
        isStarting = false
        handler.removeCallbacks(animRunnable)
        onStatus?.invoke("Voz detenida")
    }

    fun pauseListening() {
        speechService?.setPause(true)
        // The animation loop sees this flag at its next tick and stops posting.
        isPaused = true
        onStatus?.invoke("Voz en pausa")
    }

    fun resumeListening() {
        speechService?.setPause(false)
        isPaused = false
        // Restarts the animation loop, which ended when it saw isPaused.
        handler.post(animRunnable)
    }

    fun updateGrammar(newGrammar: String?) {
        // Equal grammars keep the current recognizer. While not running, the new grammar is only
        // stored for the next start.
        if (currentGrammar != newGrammar) {
            currentGrammar = newGrammar
            android.util.Log.d("VOSK", "Updating grammar to: $newGrammar")
            if (isRunning) {
                // To change grammar the service is restarted,
                // because the SpeechService uses the Recognizer created 
                // with the grammar we passed.
                val wasPaused = isPaused
                speechService?.stop()
                speechService?.shutdown()
                speechService = null
                isRunning = false
                iniciarReconocedor() // Uses currentGrammar
                // Pausing again keeps the new service in the state the old one had. The animation
                // posted by iniciarReconocedor then sees isPaused and stops.
                if (wasPaused) pauseListening()
            }
        }
    }

    // Listener implementation

    override fun onResult(hypothesis: String?) {
        // onResult and onFinalResult both count as final, so both go through the confidence filter
        // and can reach onPhrase.
        hypothesis?.let { parseJsonAndNotify(it, false) }
    }

    override fun onFinalResult(hypothesis: String?) {
        hypothesis?.let { parseJsonAndNotify(it, false) }
    }

    override fun onPartialResult(hypothesis: String?) {
        hypothesis?.let { parseJsonAndNotify(it, true) }
    }

    override fun onError(exception: Exception?) {
        onStatus?.invoke("Error: ${exception?.message}")
    }

    override fun onTimeout() {
        // Ignorar timeout
    }

    private fun parseJsonAndNotify(jsonStr: String, isPartial: Boolean) {
        // An empty hypothesis is skipped, and any parse or phrase handling failure drops the
        // hypothesis in the catch below, which logs it.
        if (jsonStr.isEmpty()) return
        try {
            val jsonObject = JSONObject(jsonStr)
            val text = if (isPartial) {
                // Partial hypotheses are read from the "partial" key and final ones from "text". A
                // missing key gives an empty string, which is skipped.
                jsonObject.optString("partial", "")
            } else {
                jsonObject.optString("text", "")
            }
            
            if (text.isNotEmpty()) {
                val frase = normalizar(text)
                if (frase.isNotEmpty()) {
                    if (!isPartial) {
                        // Confidence check for final results
                        val resultArray = jsonObject.optJSONArray("result")
                        if (resultArray != null && resultArray.length() > 0) {
                            var totalConf = 0.0
                            for (i in 0 until resultArray.length()) {
                                // A word without "conf" counts as 1.0. For confidences 0.9, 0.7
                                // and 1.0 the average is 0.867, which passes the default threshold
                                // of 0.8.
                                totalConf += resultArray.getJSONObject(i).optDouble("conf", 1.0)
                            }
                            val avgConf = totalConf / resultArray.length()
                            android.util.Log.d("VOSK", "Reconocido: $frase (confianza: $avgConf)")
                            
                            // Filter according to user settable threshold (default 80%)
                            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                            val thresholdInt = prefs.getInt("vosk_confidence_threshold", 80)
                            // The preference stores a whole percent, so 80 becomes 0.8.
                            val threshold = thresholdInt / 100.0
                            
                            if (avgConf < threshold) {
                                android.util.Log.d("VOSK", "Descartado por baja confianza ($avgConf < $threshold)")
                                return
                            }
                        } else {
                            android.util.Log.d("VOSK", "Reconocido: $frase (sin metadatos de palabras)")
                        }
                        onPhrase(frase)
                    } else {
                        // Partial results are only logged and never reach onPhrase.
                        android.util.Log.d("VOSK", "Parcial: $frase")
                    }
                }
            }
        } catch (e: Exception) { android.util.Log.e("VOSK", "Error procesando resultado", e) }
    }

    private fun normalizar(texto: String): String {
        // For example, "  Canción " is lowercased and trimmed to "canción". NFD then splits ó into
        // o plus a combining accent, and the regex removes the accent, giving "cancion". ñ
        // likewise becomes n.
        val lower = texto.lowercase(Locale("es", "ES"))
        val limpio = lower.trim()
        val sinAcentos = Normalizer.normalize(limpio, Normalizer.Form.NFD)
        return sinAcentos.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
    }
}
