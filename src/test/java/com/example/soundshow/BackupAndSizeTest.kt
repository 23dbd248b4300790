/*
 * Runs two Robolectric flows end to end. The first builds a two-button show, saves a backup
 * through the picker flow, deletes the audio, restores the ZIP and compares the new show's order,
 * each config and each file length. The second drives the size sliders past both ends, then checks
 * the stored values, the preview and a real main-screen row.
 */
package com.example.soundshow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupAndSizeTest {

    /**
     * Read on each access, so it always gives the application Robolectric set up for the running
     * test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TestSupport.resetAudioEngine()

    @Test
    fun backupOfAShowRestoresAsANewActiveShow() {
        val show = ShowManager.createShow(context, "Concierto")
        // The order 2, 1 differs from the natural order, so the restore has to carry the stored
        // order over.
        ShowManager.updateButtonOrder(context, show.id, listOf(2, 1))
        // Each button gets distinct values: length argument 300·id, loop only on button 1, fade-in
        // equal to id, volume 70 + id, repeat count id. A field swapped between buttons would
        // therefore fail the comparison.
        val configs = (1..2).associate { id ->
            val file = TestSupport.writeWav(File(context.filesDir, "concierto_$id.mp3"), 300 * id)
            id to ButtonConfig("Tema $id", "tema $id", file.absolutePath, id == 1, "tema$id.wav", id, 3, 70 + id,
                playWithPrevious = id == 2, startDelaySec = 1.5f, repeatCount = id, trimStartMs = 10, trimEndMs = 200)
        }
        configs.forEach { (id, config) -> ConfigManager.saveButtonConfig(context, show.id, id.toString(), config) }
        // The lengths are taken before the files are deleted, to compare against the restored
        // copies.
        val sizes = configs.mapValues { File(it.value.filePath).length() }

        val activity = Robolectric.buildActivity(BackupRestoreActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.txtBackupStatus)
        activity.findViewById<Button>(R.id.btnGuardarBackup).performClick()
        // The overlay is already up right after the click, because the ZIP is built on the
        // background thread.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingOverlay).visibility)
        // The save picker starts only after the ZIP is built, so the test idles until a
        // started-for-result intent appears.
        assertTrue(TestSupport.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val save = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.action)
        val target = File(context.cacheDir, "elegido.zip")
        // A file: uri in the cache is returned as the picked destination, and guardarEn writes to
        // it through contentResolver.
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertTrue(TestSupport.idleUntil { status.text.isNotEmpty() })
        // The ZIP is named backup_ followed by the show name.
        assertEquals("Copia guardada: backup_Concierto.zip", status.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingOverlay).visibility)

        // Deleting the audio and selecting the default show make the restore prove that both the
        // files and the selection come from the ZIP.
        configs.values.forEach { File(it.filePath).delete() }
        ShowManager.selectShow(context, "default")
        activity.findViewById<Button>(R.id.btnRestaurarBackup).performClick()
        val open = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertTrue(TestSupport.idleUntil { status.text.startsWith("Show restaurado") })

        val restored = ShowManager.getSelectedShow(context)
        // The restore creates a new show; it does not reuse the original id.
        assertTrue(restored.id != show.id)
        assertEquals("Concierto", restored.name)
        assertEquals(listOf(2, 1), restored.buttons)
        configs.forEach { (id, config) ->
            val loaded = ConfigManager.loadButtonConfig(context, restored.id, id.toString())
            assertEquals(config, loaded)
            // Config equality includes filePath, so the audio comes back at its old path, and the
            // matching length shows the bytes came back too.
            assertEquals(sizes[id], File(loaded.filePath).length())
        }
        // A slash in a show's name does not lead the file into a folder.
        assertEquals("backup_Rock_Pop.zip", BackupManager.createBackupZip(context, ShowManager.createShow(context, "Rock/Pop").id)!!.name)
    }

    @Test
    fun buttonSizeIsSavedClampedAndTheMainScreenRowsFollow() {
        val activity = Robolectric.buildActivity(ButtonSizeActivity::class.java).setup().get()
        val height = activity.findViewById<SeekBar>(R.id.seekBtnHeight)
        val text = activity.findViewById<SeekBar>(R.id.seekTextSize)
        // With nothing stored yet, progress 15 is the default height minus BTN_HEIGHT_MIN.
        assertEquals(15, height.progress)
        // SeekBar clamps these to max and 0, so the listeners store the height maximum and the
        // text-size minimum.
        height.progress = 1000
        text.progress = -5
        assertEquals(AppearancePrefs.BTN_HEIGHT_MAX, AppearancePrefs.getButtonHeightDp(context))
        assertEquals(AppearancePrefs.TEXT_SIZE_MIN, AppearancePrefs.getTextSizeSp(context))
        val density = context.resources.displayMetrics.density
        // The height maximum is 100 dp, as the label check confirms.
        assertEquals((100 * density).toInt(), activity.findViewById<View>(R.id.previewButton).layoutParams.height)
        assertEquals("Altura del botón: 100 dp", activity.findViewById<TextView>(R.id.txtBtnHeightLabel).text.toString())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val recycler = main.findViewById<RecyclerView>(R.id.recyclerButtons)
        // The recycler is measured and laid out by hand so that its first row exists and has a
        // real height.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        val row = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals((100 * density).toInt(), row.height)
        // The name text is TEXT_SIZE_MIN sp times scaledDensity, so the expected 11 means the text
        // minimum is 11 sp.
        assertEquals(11 * context.resources.displayMetrics.scaledDensity, row.findViewById<TextView>(R.id.txtName).textSize, 0.01f)
    }
}
