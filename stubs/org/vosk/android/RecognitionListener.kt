// Stand-in for Vosk's Android listener interface: the callbacks SpeechService makes.
package org.vosk.android

interface RecognitionListener {
    fun onPartialResult(hypothesis: String?)
    fun onResult(hypothesis: String?)
    fun onFinalResult(hypothesis: String?)
    fun onError(exception: Exception?)
    fun onTimeout()
}
