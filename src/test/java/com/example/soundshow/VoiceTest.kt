package com.example.soundshow

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.vosk.Recognizer
import org.vosk.android.SpeechService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VoiceTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        // controller stays null in the tests that build their own VoiceController or
        // SpeechRecognizerManager, so this chain is skipped for them.
        controller?.pause()?.stop()?.destroy()
        TestSupport.resetAudioEngine()
    }

    /**
     * With show null the phrase is saved as a global command such as STOP, with an empty path.
     * Otherwise a 2 s silent WAV is written for the button. configure lets a test alter the saved
     * config, for example isBackground = true.
     */
    private fun phrase(id: String, text: String, show: String? = "default", configure: (ButtonConfig) -> ButtonConfig = { it }) {
        val path = if (show == null) "" else TestSupport.writeWav(File(context.filesDir, "voz_$id.mp3"), 2000).absolutePath
        ConfigManager.saveButtonConfig(context, show, id, configure(ButtonConfig("", text, path, true, "", 0, 0, 100)))
    }

    private fun start(): MainActivity {
        VoskHub.model = null // the app's objects outlive a test under Robolectric; each test starts the app anew
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller = TestSupport.launchMain()
        val activity = controller!!.get()
        // idleUntil waits up to its 3000 ms default, and the assertion fails if listening never
        // starts within that time.
        assertTrue(TestSupport.idleUntil { voiceStatus(activity).startsWith("Escuchando") })
        return activity
    }

    private fun voiceStatus(activity: MainActivity) = activity.findViewById<TextView>(R.id.txtVoiceStatus).text.toString()
    private fun status(activity: MainActivity) = activity.findViewById<TextView>(R.id.txtPistaActual).text.toString()

    /**
     * Reads a private field by reflection, looking only at the owner's own class, so renaming that
     * field makes the lookup throw NoSuchFieldException.
     */
    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun voiceController(activity: MainActivity) = field(activity, "voiceController") as VoiceController

    /**
     * Walks from VoiceController to its speechService and then to that service's recognizer; the
     * grammar is null when the recognizer was built for open vocabulary.
     */
    private fun grammar(activity: MainActivity): List<String>? =
        (field(field(voiceController(activity), "speechService")!!, "recognizer") as Recognizer).grammar

    /** The microphone hears [text]; the result reaches the screen, past the 1.5 s voice debounce. */
    private fun hear(text: String, conf: Double = 1.0) {
        // The results are only posted to the main handler; idle(20) runs them, along with whatever
        // the screen does in response.
        SpeechService.hear(text, conf)
        TestSupport.idle(20)
    }

    /**
     * 1600 ms is just past the 1.5 s debounce, so the next command heard is acted on.
     */
    private fun nextCommand() = TestSupport.idle(1600)

    private fun playing() = AudioEngine.getPlayer()?.isPlaying == true

    @Test
    fun modelLoadsFromTheAssetAndTheGrammarHoldsEveryPhraseOnce() {
        phrase("STOP", "Párate", show = null)
        phrase("PLAY_SHOW", "Empieza", show = null)
        phrase("VOL_UP", "sube", show = null)
        phrase("1", "Canción")
        phrase("2", "cancion ")
        phrase("3", "Ñandú")
        val activity = start()
        assertTrue(VoskHub.isModelLoaded())
        assertTrue(File(context.filesDir, "model-es/conf").isDirectory)
        // Expected: lowercase, accents stripped, text trimmed, and "Canción"/"cancion " folded
        // into one entry, with "[unk]" last so that unknown speech maps to it.
        assertEquals(listOf("parate", "empieza", "sube", "cancion", "nandu", "[unk]"), grammar(activity))
    }

    @Test
    fun aButtonPhrasePlaysTheButtonAndInTalesABackgroundOne() {
        phrase("1", "trueno")
        phrase("2", "lluvia") { it.copy(isBackground = true) }
        val activity = start()
        hear("Trueno")
        assertEquals("Reproduciendo botón 1", status(activity))
        assertTrue(TestSupport.idleUntil { playing() })

        activity.findViewById<View>(R.id.btnAppMode).performClick()
        activity.findViewById<View>(R.id.btnAppMode).performClick()
        // Spaces "lluvia" more than 1.5 s after "Trueno"; without this wait, the background phrase
        // would be ignored.
        nextCommand()
        hear("lluvia")
        assertEquals("Fondo reproduciendo: 2", status(activity))
        assertTrue(TestSupport.idleUntil { AudioEngine.getPlayerBackground()?.isPlaying == true })
    }

    @Test
    fun globalCommandsStopPlayVolumeAndUndoWithDebounce() {
        phrase("STOP", "para", show = null)
        phrase("PLAY_SHOW", "empieza", show = null)
        phrase("UNDO", "deshaz", show = null)
        phrase("VOL_UP", "sube", show = null)
        phrase("VOL_DOWN", "baja", show = null)
        phrase("1", "uno")
        val activity = start()
        val audio = context.getSystemService(AudioManager::class.java)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The step is 10 % of the maximum, rounded down, but at least 1. For example, with a
        // maximum of 15 the step is 1, and with 25 it is 2.
        val step = (max * 0.1f).toInt().coerceAtLeast(1)
        // Starting one below the maximum means that "sube" must stop at max even when the step is
        // larger than 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0)

        hear("sube")
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        hear("baja") // within 1.5 s: ignored
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        nextCommand()
        hear("baja")
        // For example, with a maximum of 15: 15 − 1 = 14.
        assertEquals(max - step, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        activity.findViewById<View>(R.id.btnAppMode).performClick()
        // nextCommand spaces "empieza" past the debounce counted from the last "baja".
        nextCommand()
        hear("empieza")
        assertEquals("Reproduciendo: 1", status(activity))
        assertTrue(TestSupport.idleUntil { playing() })
        nextCommand()
        assertTrue(TestSupport.idleUntil { playing() }) // a looping track can rebuffer at its loop point
        hear("para")
        assertEquals("En espera: 2", status(activity))
        // Gives the stop time to finish before the assertion that nothing is playing; the 2100 ms
        // also clear the debounce before "deshaz".
        TestSupport.idle(2100)
        assertFalse(AudioEngine.isAnyPlaying())

        hear("deshaz")
        assertEquals("Acción deshecha", ShadowToast.getTextOfLatestToast())
        assertEquals("Reproduciendo: 1", status(activity))
    }

    @Test
    fun lowConfidenceResultsAreDroppedAndPartialsNeverTrigger() {
        phrase("1", "trueno")
        val activity = start()
        // The partial is fed straight to the controller; if partials were acted on, a player would
        // exist at the assertion below.
        voiceController(activity).onPartialResult("{\"partial\": \"trueno\"}")
        // Confidence 0.5 falls below the default threshold, so the result is dropped.
        hear("trueno", conf = 0.5)
        TestSupport.idle(300)
        assertNull(AudioEngine.getPlayer())

        // commit() writes synchronously, so the next result sees threshold 50, and confidence 0.5
        // then passes.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putInt("vosk_confidence_threshold", 50).commit()
        hear("trueno", conf = 0.5)
        assertEquals("Reproduciendo botón 1", status(activity))
    }

    @Test
    fun micSwitchPausesAndResumesAndEditedPhrasesReachTheGrammar() {
        phrase("1", "trueno")
        val activity = start()
        val mic = activity.findViewById<SwitchCompat>(R.id.switchMicToolbar)
        // Turning the switch off pauses recognition; the "trueno" heard next produces no player.
        mic.isChecked = false
        assertEquals("Micrófono desactivado", voiceStatus(activity))
        hear("trueno")
        TestSupport.idle(300)
        assertNull(AudioEngine.getPlayer())

        mic.isChecked = true
        assertTrue(voiceStatus(activity).startsWith("Escuchando"))
        hear("trueno")
        assertEquals("Reproduciendo botón 1", status(activity))

        // The main screen is paused while the editor saves button 2. On resume the grammar gets
        // "relampago", folded like any phrase.
        controller!!.pause()
        val intent = Intent(context, EditButtonActivity::class.java).putExtra("buttonId", "2").putExtra("showId", "default")
        val edit = Robolectric.buildActivity(EditButtonActivity::class.java, intent).setup().get()
        edit.findViewById<EditText>(R.id.editFrase).setText("Relámpago")
        edit.findViewById<Button>(R.id.btnGuardar).performClick()
        controller!!.resume()
        assertEquals(listOf("trueno", "relampago", "[unk]"), grammar(activity))
    }

    @Test
    fun aControllerStartsOnceAndNotAfterAStopWhileTheModelLoads() {
        val heard = mutableListOf<String>()
        val statuses = mutableListOf<String>()
        // Clearing the model makes both controllers start while the model is still loading.
        VoskHub.model = null
        val stopped = VoiceController(context, { heard.add(it) })
        // This controller is stopped before loading ends, so it must never begin listening.
        stopped.start(); stopped.stop()
        val twice = VoiceController(context, { heard.add(it) }, { statuses.add(it) })
        twice.start(); twice.start()
        assertTrue(TestSupport.idleUntil { statuses.last().startsWith("Escuchando") })
        hear("hola")
        // Exactly one "hola" shows that neither the stopped controller nor the second start()
        // added a listener.
        assertEquals(listOf("hola"), heard)
        twice.stop()
    }

    @Test
    fun speechRecognizerGivesOneOutcomeEach() {
        val results = mutableListOf<String>()
        val manager = SpeechRecognizerManager(context, { results.add(it) }, { results.add("timeout") })

        // 5000 ms is the timeout. Idling 6000 ms in 1 s steps passes it, so a late timeout after a
        // result would show up as an extra entry.
        manager.startListeningSpanish(5000)
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertEquals("es-ES", shadowOf(recognizer).lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        shadowOf(recognizer).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Hola Mundo"))
        })
        TestSupport.idle(6000, stepMs = 1000)
        // The result arrives lowercased, and no timeout follows it.
        assertEquals(listOf("hola mundo"), results)

        manager.startListeningSpanish(5000)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        TestSupport.idle(6000, stepMs = 1000)
        // An error yields the timeout callback once, not twice.
        assertEquals(listOf("hola mundo", "timeout"), results)

        manager.startListeningSpanish(5000)
        TestSupport.idle(6000, stepMs = 1000)
        // With no result and no error at all, the timeout fires once after 5000 ms.
        assertEquals(listOf("hola mundo", "timeout", "timeout"), results)
    }
}
