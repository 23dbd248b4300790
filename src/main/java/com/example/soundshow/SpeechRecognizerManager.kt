/*
 * Runs one speech recognition pass in Spanish and reports back through exactly one of two
 * callbacks. A result goes to onResult as lowercased text, while a recognizer error or the backup
 * timer goes to onTimeout. Every path first calls stopListening, which cancels the pending timer
 * and destroys the recognizer. After that, whichever of result, error or timer comes first ends
 * the session and the others are dropped.
 */
package com.example.soundshow

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

class SpeechRecognizerManager(
    private val context: Context,
    private val onResult: (String) -> Unit,
    private val onTimeout: () -> Unit
) {
    private var speechRecognizer: SpeechRecognizer? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Any earlier session is torn down first, so a new recognizer and timer never overlap an old
     * one.
     */
    fun startListeningSpanish(timeoutMs: Long = 5000L) {
        stopListening() // por si acaso

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
            // Only the top hypothesis is requested, and onResults reads just the first entry.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }

        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            // Errors of every kind are reported the same way as silence.
            override fun onError(error: Int) {
                // si hay error, devolvemos timeout como "sin voz"
                stopListening()
                onTimeout()
            }

            override fun onResults(results: Bundle?) {
                stopListening()
                val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // A missing bundle or an empty list becomes an empty string, so onResult still
                // fires.
                val text = list?.firstOrNull().orEmpty()
                onResult(text.lowercase())
            }

            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })

        speechRecognizer?.startListening(intent)

        // Timeout duro de respaldo (por si no llega ningún evento)
        handler.postDelayed({
            stopListening()
            onTimeout()
        }, timeoutMs)
    }

    fun stopListening() {
        // Cancela también el timeout de respaldo pendiente
        handler.removeCallbacksAndMessages(null)
        speechRecognizer?.stopListening()
        speechRecognizer?.cancel()
        speechRecognizer?.destroy()
        speechRecognizer = null
    }
}
