// Stand-in for the Vosk recognizer: it keeps the grammar it was built with (a JSON array of
// phrases, or none for open vocabulary) and whether results carry per-word entries.
package org.vosk

import org.json.JSONArray

class Recognizer(model: Model, sampleRate: Float) {

    /** The grammar's phrases, or null for open vocabulary. */
    var grammar: List<String>? = null
        private set

    var words = false
        private set

    constructor(model: Model, sampleRate: Float, grammar: String) : this(model, sampleRate) {
        val phrases = JSONArray(grammar)
        this.grammar = List(phrases.length()) { phrases.getString(it) }
    }

    fun setWords(words: Boolean) {
        this.words = words
    }
}
