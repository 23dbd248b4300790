/*
 * Exercises four settings screens against real storage: the show list, the audio file manager, the
 * global play/stop and voice-volume phrases, and the flashlight options. Each test seeds state
 * through ConfigManager, ShowManager or FileMapManager, drives the screen by clicks and dialog
 * presses, then reads the result back from those managers or from SharedPreferences. RecyclerView
 * rows are reached through rows(), which forces a layout first. tearDown resets the audio engine
 * because the file test starts playback through AudioEngine.
 */
package com.example.soundshow

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The shows, files, phrases and flashlight screens. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    /**
     * A getter, so every use reads the application of the test that is running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Runs after every test, including those that never touch audio.
        TestSupport.resetAudioEngine()
    }

    private fun rows(recycler: RecyclerView): List<View> {
        // A RecyclerView binds view holders only during layout, so it is measured and laid out on
        // an exact 1080×4000 area before rows are read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        // findViewHolderForAdapterPosition returns null for a row outside the laid-out area, so
        // the !! throws if the list ever outgrows the 4000-pixel height.
        return (0 until recycler.adapter!!.itemCount).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun showsAreCreatedSelectedWithDuplicatePhrasesCleanedAndDeleted() {
        // Two buttons in the "default" show whose phrases differ only in case and accent, "Uno"
        // and "úno"; selecting the show later must treat them as clashing.
        ConfigManager.saveButtonConfig(context, "default", "1", ButtonConfig("", "Uno", "", false, "", 0, 0, 100))
        ConfigManager.saveButtonConfig(context, "default", "2", ButtonConfig("", "úno", "", false, "", 0, 0, 100))
        val activity = Robolectric.buildActivity(ShowListActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerShows)
        // While "default" is the only show, its delete button is disabled.
        assertFalse(rows(recycler)[0].findViewById<Button>(R.id.btnBorrar).isEnabled) // the only show

        // Opens the create dialog, types the name into its EditText and confirms.
        fun create(name: String) {
            activity.findViewById<Button>(R.id.btnCrearShow).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(name)
            TestSupport.pressDialogButton()
        }
        // A name of spaces only is refused, so the show count stays at 1.
        create("   ")
        assertEquals(1, ShowManager.getShows(context).size)
        // A newly created show becomes the active one and appears as the second row.
        create("Gira")
        assertEquals("Show activo: Gira", text(activity.window.decorView, R.id.txtShowActivo))
        assertEquals("ACTIVO", text(rows(recycler)[1], R.id.txtEstado))

        // Selecting "default" runs the duplicate check. The confirmation message ends with button
        // 2 and its removed phrase, and button 2's stored phrase is cleared.
        rows(recycler)[0].findViewById<Button>(R.id.btnSeleccionar).performClick()
        assertEquals("default", ShowManager.getSelectedShow(context).id)
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(message.endsWith("Botón 2 (frase eliminada: 'úno')"))
        assertEquals("", ConfigManager.loadButtonConfig(context, "default", "2").phrase)

        // Deletes "Gira", the second row, after confirmation; both the stored shows and the
        // adapter shrink to "default".
        rows(recycler)[1].findViewById<Button>(R.id.btnBorrar).performClick()
        TestSupport.pressDialogButton()
        assertEquals(listOf("default"), ShowManager.getShows(context).map { it.id })
        assertEquals(1, recycler.adapter!!.itemCount)
    }

    @Test
    fun filesAreListedNewestFirstPlayedAndDeletedWithTheirConfigs() {
        // A one-second WAV under an .mp3 name, dated far in the past so it sorts after the new
        // file.
        val old = TestSupport.writeWav(File(context.filesDir, "Show principal_vieja.mp3"), 1000).apply { setLastModified(1_000_000L) }
        // Keeps its current modification time, so it is the newest file.
        TestSupport.writeWav(File(context.filesDir, "nueva.wav"), 500)
        // A text file that must not appear in the list.
        File(context.filesDir, "notas.txt").writeText("no es audio")
        // Button 1 of "default" points at the old file, so deleting the file must clear this path.
        ConfigManager.saveButtonConfig(context, "default", "1", ButtonConfig("Vieja", "", old.absolutePath, true, "vieja.wav", 0, 0, 100))
        // Maps the file to its show and button; the row's info line reads "Show principal" and "1"
        // from this mapping.
        FileMapManager.saveMapping(context, old.name, "default", "1", "Show principal", "vieja.wav")

        val activity = Robolectric.buildActivity(FileManagerActivity::class.java).setup().get()
        val list = rows(activity.findViewById(R.id.listaArchivos))
        // Newest first, and the .txt file is left out.
        assertEquals(listOf("nueva.wav", old.name), list.map { text(it, R.id.txtNombre) })
        // The date part is matched loosely because it depends on the test clock and locale.
        assertTrue(text(list[1], R.id.txtInfo).matches(Regex("Tamaño: 15 KB \\| Fecha: .* \\| Show: Show principal \\| Botón: 1")))

        list[1].findViewById<Button>(R.id.btnPlay).performClick()
        // The screen plays without a loop, and a one-second WAV can play through between two steps.
        assertTrue(TestSupport.idleUntil { AudioEngine.getPlayer()?.run { isPlaying || playbackState == Player.STATE_ENDED } == true })

        // Deleting after confirmation removes the file, its mapping and the button's filePath.
        list[1].findViewById<Button>(R.id.btnBorrar).performClick()
        TestSupport.pressDialogButton()
        assertFalse(old.exists())
        assertEquals(null, FileMapManager.getMapping(context, old.name))
        assertEquals("", ConfigManager.loadButtonConfig(context, "default", "1").filePath)
    }

    @Test
    fun globalPhrasesAndVoiceVolumeSettingsAreSavedAndReadBack() {
        val playStop = Robolectric.buildActivity(ConfigPlayStopActivity::class.java).setup().get()
        // Surrounding spaces and capitals are entered on purpose; saved phrases come back trimmed
        // and lowercased, as " Empieza " becomes "empieza".
        playStop.findViewById<EditText>(R.id.editFrasePlayShow).setText(" Empieza ")
        playStop.findViewById<EditText>(R.id.editFraseStop).setText("PARA")
        playStop.findViewById<EditText>(R.id.editFraseUndo).setText("Deshaz")
        playStop.findViewById<Button>(R.id.btnGuardar).performClick()
        // Saving closes the screen.
        assertTrue(playStop.isFinishing)
        val reopened = Robolectric.buildActivity(ConfigPlayStopActivity::class.java).setup().get()
        assertEquals("empieza", reopened.findViewById<EditText>(R.id.editFrasePlayShow).text.toString())
        // STOP is read with a null show id and UNDO with "otro", and both return the saved phrase,
        // so these phrases do not depend on the show.
        assertEquals("para", ConfigManager.loadButtonConfig(context, null, "STOP").phrase)
        assertEquals("deshaz", ConfigManager.loadButtonConfig(context, "otro", "UNDO").phrase)

        val voice = Robolectric.buildActivity(ConfigVoiceVolumeActivity::class.java).setup().get()
        val seek = voice.findViewById<SeekBar>(R.id.seekSensibilidad)
        val description = voice.findViewById<TextView>(R.id.txtSensibilidadDescripcion)
        // Defaults to 30 before anything is saved.
        assertEquals(30, seek.progress)
        // Setting progress in code fires the listener, so the description follows each step: 19
        // reads high, 20 balanced, and 36 strict.
        seek.progress = 19
        assertTrue(description.text.startsWith("Sensibilidad alta"))
        seek.progress = 20
        assertTrue(description.text.startsWith("Sensibilidad equilibrada"))
        seek.progress = 36
        assertTrue(description.text.startsWith("Sensibilidad estricta"))
        // At progress 36, the screen shows 86%.
        assertEquals("Sensibilidad actual: 86%", voice.findViewById<TextView>(R.id.txtSensibilidadValor).text.toString())
        voice.findViewById<EditText>(R.id.editFraseVolUp).setText("Sube")
        voice.findViewById<EditText>(R.id.editFraseVolDown).setText("baja")
        voice.findViewById<Button>(R.id.btnGuardar).performClick()
        assertEquals("sube", ConfigManager.loadButtonConfig(context, null, "VOL_UP").phrase)
        assertEquals("baja", ConfigManager.loadButtonConfig(context, null, "VOL_DOWN").phrase)
        // The stored threshold is the displayed percentage, 86, not the raw progress 36.
        assertEquals(86, context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt("vosk_confidence_threshold", 0))
    }

    @Test
    fun flashlightSwitchShowsTheDurationWhichSavesInSteps() {
        val activity = Robolectric.buildActivity(FlashlightSettingsActivity::class.java).setup().get()
        val duration = activity.findViewById<View>(R.id.layoutDuration)
        // The duration row is hidden while the switch is off.
        assertEquals(View.GONE, duration.visibility)
        // Turning the switch on shows the row and stores the setting at once, with no save button.
        activity.findViewById<SwitchMaterial>(R.id.switchFlashlight).isChecked = true
        assertEquals(View.VISIBLE, duration.visibility)
        assertTrue(FlashlightPrefs.isFlashlightEnabled(context))

        val seek = activity.findViewById<SeekBar>(R.id.seekBarDuration)
        // The shadow's listener is called directly so fromUser is true; progress 4 is stored as
        // 150 ms and shown as "150ms".
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 4, true)
        assertEquals(150, FlashlightPrefs.getFlashTimeout(context))
        assertEquals("150ms", activity.findViewById<TextView>(R.id.txtDurationValue).text.toString())
        activity.findViewById<SwitchMaterial>(R.id.switchFlashlight).isChecked = false
        // Turning the switch off hides the duration row again.
        assertEquals(View.GONE, duration.visibility)
    }
}
