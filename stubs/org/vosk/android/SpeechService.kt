// Stand-in for Vosk's microphone service: there is no microphone here, so the words "heard" come
// from SpeechService.hear(), called by a test or a try. While listening and not paused, each
// heard text reaches the listener on the main thread as a partial result, then as a final result
// in Vosk's JSON form: the grammar's phrase, or "[unk]" when it is not in the grammar; with no
// grammar, the words as heard.
package org.vosk.android

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Recognizer

class SpeechService(private val recognizer: Recognizer, sampleRate: Float) {

    private val handler = Handler(Looper.getMainLooper())
    private var listener: RecognitionListener? = null
    private var paused = false

    fun startListening(listener: RecognitionListener): Boolean {
        if (this.listener != null) return false
        this.listener = listener
        active.add(this)
        return true
    }

    fun setPause(paused: Boolean) {
        this.paused = paused
    }

    fun stop(): Boolean {
        val wasListening = listener != null
        listener = null
        active.remove(this)
        return wasListening
    }

    fun shutdown() {
        stop()
    }

    private fun deliver(text: String, conf: Double) {
        val target = listener ?: return
        if (paused) return
        val heard = text.trim().lowercase()
        val grammar = recognizer.grammar
        val phrase = when {
            grammar == null -> heard
            heard in grammar -> heard
            else -> "[unk]"
        }
        val result = JSONObject().put("text", phrase)
        if (recognizer.words) {
            val words = JSONArray()
            phrase.split(" ").forEach { words.put(JSONObject().put("word", it).put("conf", conf)) }
            result.put("result", words)
        }
        handler.post {
            target.onPartialResult(JSONObject().put("partial", phrase).toString())
            target.onResult(result.toString())
        }
    }

    companion object {
        private val active = mutableListOf<SpeechService>()

        /** The microphone heard [text]; [conf] is each word's confidence, 0 to 1. */
        @JvmStatic
        fun hear(text: String, conf: Double = 1.0) {
            active.toList().forEach { it.deliver(text, conf) }
        }
    }
}
