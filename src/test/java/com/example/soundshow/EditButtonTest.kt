/*
 * Opens EditButtonActivity with a button id and show id, the way the main screen does. Each test
 * then edits views and presses buttons, and checks the result against what ConfigManager,
 * ShowManager and FileMapManager hold afterwards, plus the files on disk. Picked documents come
 * through AudioFileProvider, and background work is awaited with TestSupport.idleUntil. tearDown
 * resets the audio engine so the trim-test player does not carry over into the next test.
 */
package com.example.soundshow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditButtonTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        TestSupport.resetAudioEngine()
    }

    /**
     * Builds the activity with the two extras it reads, defaulting to button 1 of the default
     * show.
     */
    private fun open(buttonId: String = "1", showId: String = "default"): EditButtonActivity {
        val intent = Intent(context, EditButtonActivity::class.java).putExtra("buttonId", buttonId).putExtra("showId", showId)
        return Robolectric.buildActivity(EditButtonActivity::class.java, intent).setup().get()
    }

    /**
     * Saves a config for button id of show whose audio file exists. configure can change fields
     * before the save. The file is returned so a test can check its size or its removal.
     */
    private fun savedWithFile(id: String, show: String = "default", configure: (ButtonConfig) -> ButtonConfig = { it }): File {
        val file = TestSupport.writeWav(File(context.filesDir, "origen_${show}_$id.mp3"), 2000)
        ConfigManager.saveButtonConfig(context, show, id, configure(ButtonConfig("Origen $id", "", file.absolutePath, true, "Origen $id.wav", 1, 2, 90)))
        return file
    }

    /**
     * findViewById with the view type chosen at each call site.
     */
    private fun <T : View> EditButtonActivity.view(id: Int): T = findViewById(id)

    @Test
    fun importsAFileAndSavesEverySetting() {
        val activity = open()
        activity.view<Button>(R.id.btnSelectFile).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("audio/*", pick.intent.type)

        val source = TestSupport.writeWav(File(context.cacheDir, "Canción Uno.wav"), 500)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(AudioFileProvider.uriOf(source)))
        // The imported copy is named from the show's display name and the source name with the
        // accent dropped, and it gets .mp3 even though the source is a WAV.
        val imported = File(context.filesDir, "Show principal_Cancion Uno.mp3")
        // The import finishes off the main thread, and the file label then shows the original
        // display name.
        assertTrue(TestSupport.idleUntil { activity.view<TextView>(R.id.txtArchivo).text.contains("Canción Uno.wav") })
        assertEquals(source.length(), imported.length())
        // FileMapManager records which button owns the imported file.
        assertEquals("1", FileMapManager.getMapping(context, imported.name)!!.buttonId)

        activity.view<EditText>(R.id.editNombre).setText("Entrada")
        activity.view<EditText>(R.id.editFrase).setText("Empieza")
        activity.view<SeekBar>(R.id.seekVolume).progress = 80
        activity.view<SeekBar>(R.id.seekFadeIn).progress = 4
        activity.view<SeekBar>(R.id.seekFadeOut).progress = 5
        activity.view<CheckBox>(R.id.checkLoop).isChecked = true
        activity.view<CheckBox>(R.id.checkPlayAfterPrevious).isChecked = true
        // The repeat bar is one below the count: progress 2 is saved as repeatCount 3.
        activity.view<SeekBar>(R.id.seekRepeatCount).progress = 2
        activity.view<EditText>(R.id.editStartDelaySec).setText("2.5")
        // Trim fields use mm:ss.mmm. 00:01.500 becomes 1500 ms, and 01:02.250 becomes 62 × 1000 +
        // 250 = 62250 ms.
        activity.view<EditText>(R.id.editTrimStart).setText("00:01.500")
        activity.view<EditText>(R.id.editTrimEnd).setText("01:02.250")
        activity.view<Button>(R.id.btnGuardar).performClick()

        // The fade bars map straight to seconds and the volume bar to percent. originalName keeps
        // the picked display name.
        val expected = ButtonConfig("Entrada", "Empieza", imported.absolutePath, true, "Canción Uno.wav", 4, 5, 80,
            playAfterPrevious = true, startDelaySec = 2.5f, repeatCount = 3, trimStartMs = 1500, trimEndMs = 62250)
        assertEquals(expected, ConfigManager.loadButtonConfig(context, "default", "1"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusesAPhraseInUseAndWarnsOfAdjacentWithPrevious() {
        // Button 2 already uses 'Hola'. 'hóla ' collides with it once trimmed and compared without
        // case or accents, and the message quotes the trimmed input.
        ConfigManager.saveButtonConfig(context, "default", "2", ButtonConfig("", "Hola", "", false, "", 0, 0, 100, playWithPrevious = true))
        val activity = open()
        activity.view<EditText>(R.id.editFrase).setText("hóla ")
        activity.view<Button>(R.id.btnGuardar).performClick()
        assertEquals("La frase 'hóla' ya está en uso por Botón 2.", ShadowToast.getTextOfLatestToast())
        // A refused save keeps the editor open.
        assertFalse(activity.isFinishing)

        activity.view<EditText>(R.id.editFrase).setText("adiós")
        // Button 2 plays with its previous one, so marking button 1 the same way still saves but
        // raises the 'Aviso' dialog.
        activity.view<CheckBox>(R.id.checkPlayWithPrevious).isChecked = true
        activity.view<Button>(R.id.btnGuardar).performClick()
        assertEquals("Aviso", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertTrue(ConfigManager.loadButtonConfig(context, "default", "1").playWithPrevious)
    }

    @Test
    fun backgroundAfterAndWithPreviousExcludeEachOther() {
        val activity = open()
        val background = activity.view<CheckBox>(R.id.checkIsBackground)
        val after = activity.view<CheckBox>(R.id.checkPlayAfterPrevious)
        val with = activity.view<CheckBox>(R.id.checkPlayWithPrevious)
        // Each step checks one of the three boxes and asserts that a box checked earlier was
        // cleared, so any two of them exclude each other.
        after.isChecked = true
        with.isChecked = true
        assertFalse(after.isChecked)
        background.isChecked = true
        assertFalse(with.isChecked)
        after.isChecked = true
        assertFalse(background.isChecked)
    }

    @Test
    fun copiesAButtonOfAnotherShowWithItsFile() {
        // The source button lives in a second show, while the editor works on button 1 of the
        // default show.
        val other = ShowManager.createShow(context, "Gira")
        ShowManager.selectShow(context, "default")
        val source = savedWithFile("3", other.id) { it.copy(phrase = "tres", repeatCount = 4) }
        val activity = open()

        activity.view<Button>(R.id.btnCopyButton).performClick()
        // Item 1 of the show list picks the other show. The next dialog lists that show's buttons,
        // where row 2 is button 3, titled with its number and name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val buttons = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Botón 3: Origen 3", buttons.listView.adapter.getView(2, null, buttons.listView)
            .findViewById<TextView>(R.id.txtButtonTitle).text.toString())
        shadowOf(buttons).clickOnItem(2)
        TestSupport.pressDialogButton()

        assertEquals("Origen 3", activity.view<EditText>(R.id.editNombre).text.toString())
        // repeatCount 4 shows as progress 3, the same offset as in the import.
        assertEquals(3, activity.view<SeekBar>(R.id.seekRepeatCount).progress)
        // The copy gets a new file named from the target show's name, copia_ and the source
        // button's name, with the same length as the source.
        val copy = File(context.filesDir, "Show principal_copia_Origen 3.mp3")
        assertEquals(source.length(), copy.length())
        assertEquals("Archivo seleccionado: (Copia) Origen 3.wav", activity.view<TextView>(R.id.txtArchivo).text.toString())
    }

    @Test
    fun deleteRemovesConfigFileAndButton() {
        val file = savedWithFile("1")
        val activity = open()
        activity.view<Button>(R.id.btnDeleteButton).performClick()
        TestSupport.pressDialogButton()
        assertFalse(file.exists())
        // Once deleted, loading the button gives a config with an empty filePath.
        assertEquals("", ConfigManager.loadButtonConfig(context, "default", "1").filePath)
        assertFalse(1 in ShowManager.getSelectedShow(context).buttons)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAsksToSaveAndTestTrimPlaysWithProgressInTheFile() {
        // The returned file is rewritten with 4000 as its length, so the test player has a 4 s
        // file with a 0.5 s trim start.
        TestSupport.writeWav(savedWithFile("1") { it.copy(trimStartMs = 500) }, 4000)
        val activity = open()
        // With a saved config, back opens 'Guardar Cambios' and does not finish the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Guardar Cambios", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertFalse(activity.isFinishing)

        val test = activity.view<Button>(R.id.btnTestTrim)
        test.performClick()
        assertEquals("■ Parar", test.text.toString())
        assertEquals(View.VISIBLE, activity.view<View>(R.id.layoutTestProgress).visibility)
        TestSupport.idle(400, stepMs = 1) // the screen reads the duration 300 ms after the start
        assertTrue(TestSupport.idleUntil { AudioEngine.getPlayer()!!.isPlaying })
        assertEquals("00:04.000", activity.view<TextView>(R.id.txtTestDuration).text.toString())

        // The player is clipped at the trim start; the screen shows and seeks positions in the file.
        val bar = activity.view<SeekBar>(R.id.seekTestProgress)
        val position = activity.view<TextView>(R.id.txtTestProgress)
        // Progress 190 is the comment's 19 %, so the bar's max is 1000. The position is 500 + 0.19
        // × (4000 − 500) = 1165 ms in the file, and the clipped player, whose zero is the trim
        // start, seeks to 665.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 190, true)
        assertEquals("00:01.165", position.text.toString()) // 0.5 s + 19 % of 3.5 s
        assertEquals(665L, AudioEngine.getPlayer()!!.currentPosition)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 0, true)
        // Progress 0 is the trim start, 00:00.500. The label then moves as playback runs, and the
        // fixed-width format lets plain string comparison check the range.
        assertTrue(TestSupport.idleUntil { position.text.toString() != "00:00.500" })
        assertTrue(position.text.toString() in "00:00.500".."00:04.000")

        // A second click stops the test, restores the label and hides the progress row.
        test.performClick()
        assertEquals("▶ Probar", test.text.toString())
        assertEquals(View.GONE, activity.view<View>(R.id.layoutTestProgress).visibility)
    }
}
