/*
 * Exercises MainActivity together with AudioEngine on real WAV files. Each test saves configs for
 * the default show, launches the screen through start and drives rows, buttons, menu items, key
 * events and broadcasts. Results are read from the status text, the row backgrounds and the
 * engine's players. Fake time runs ahead of ExoPlayer's real loading threads, so any check that
 * needs sound waits on a condition with idleUntil rather than a fixed idle. tearDown destroys
 * whatever activity is still up and resets the engine, so no player or listener reaches the next
 * test.
 */
package com.example.soundshow

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.provider.Settings
import android.view.KeyEvent
import android.widget.SeekBar
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Held so tearDown can take the activity through pause, stop and destroy. It is null when a
     * test has already done that itself.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        TestSupport.resetAudioEngine()
    }

    /**
     * Configures button [id] of the default show as the edit screen saves it, with a WAV file of
     * its own. Under Robolectric a track plays through in moments, so a button that has to keep
     * playing loops.
     */
    private fun button(id: Int, ms: Int = 2000, loop: Boolean = true, fadeOut: Int = 0,
                       configure: (ButtonConfig) -> ButtonConfig = { it }) {
        // The file keeps an .mp3 name while holding WAV data, and its name is what playing()
        // matches against.
        val file = TestSupport.writeWav(File(context.filesDir, "pista_$id.mp3"), ms)
        val config = ButtonConfig("Pista $id", "", file.absolutePath, loop, "pista_$id.wav", 0, fadeOut, 100)
        ConfigManager.saveButtonConfig(context, "default", id.toString(), configure(config))
    }

    private fun start(): MainActivity {
        controller = TestSupport.launchMain()
        // A short idle lets the screen's first posted work run before the test touches it.
        TestSupport.idle(50)
        return controller!!.get()
    }

    private fun row(activity: MainActivity, position: Int): View {
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerButtons)
        // An 8000 px tall layout binds every row up to the add row at position 24, so
        // findViewHolderForAdapterPosition finds them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 8000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun status(activity: MainActivity) = activity.findViewById<TextView>(R.id.txtPistaActual).text.toString()

    /**
     * createdFromResId tells which drawable the row state chose: idle, ready or playing.
     */
    private fun rowBackground(activity: MainActivity, position: Int) =
        shadowOf(row(activity, position).background).createdFromResId

    private fun isPlaying() = AudioEngine.getPlayer()?.isPlaying == true

    /**
     * The player of [file] plays. Fake time outruns ExoPlayer's loading threads, so a looping
     * track can rebuffer at its loop point: a step that needs it audible waits for this first.
     */
    private fun playing(file: String) = isPlaying() &&
        AudioEngine.getPlayer()!!.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith(file)

    private fun undo(activity: MainActivity) {
        // ejecutarDeshacer is private, so it is reached by reflection; renaming it breaks these
        // tests.
        MainActivity::class.java.getDeclaredMethod("ejecutarDeshacer").apply { isAccessible = true }.invoke(activity)
    }

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // The idle lets handler work posted by the click run before the next assertion.
        TestSupport.idle(20)
    }

    @Test
    fun normalModeTapPlaysTheButtonAnotherReplacesItAndStopStops() {
        button(1, fadeOut = 1); button(2)
        val activity = start()

        row(activity, 2).performClick() // button 3 has no file
        TestSupport.idle(300)
        // A button without a file creates no player at all, and the status stays at rest.
        assertNull(AudioEngine.getPlayer())
        assertEquals("Sin pista reproduciéndose", status(activity))

        // The status and the row background change together with the start of playback.
        row(activity, 0).performClick()
        assertTrue(TestSupport.idleUntil { isPlaying() })
        assertEquals("Reproduciendo botón 1", status(activity))
        assertEquals(R.drawable.bg_sound_button_playing, rowBackground(activity, 0))

        // Status and backgrounds switch to button 2 at once, before its audio starts.
        row(activity, 1).performClick()
        TestSupport.idle(300)
        assertEquals("Reproduciendo botón 2", status(activity))
        assertEquals(R.drawable.bg_sound_button_idle, rowBackground(activity, 0))
        assertEquals(R.drawable.bg_sound_button_playing, rowBackground(activity, 1))
        TestSupport.idle(1000) // button 1's one-second fade-out, then button 2 starts
        assertTrue(TestSupport.idleUntil { playing("pista_2.mp3") })

        // Stop in normal mode ends playback, writes STOP and returns the row to idle.
        click(activity, R.id.btnStop)
        TestSupport.idle(300)
        assertFalse(AudioEngine.isAnyPlaying())
        assertEquals("STOP", status(activity))
        assertEquals(R.drawable.bg_sound_button_idle, rowBackground(activity, 1))
    }

    @Test
    fun aMissingFileEndsAsATrackEndDoes() {
        ConfigManager.saveButtonConfig(context, "default", "1",
            ButtonConfig("Perdida", "", File(context.filesDir, "no_existe.mp3").absolutePath, false, "", 0, 0, 100))
        val activity = start()
        row(activity, 0).performClick()
        assertEquals("Reproduciendo botón 1", status(activity))
        // ExoPlayer retries the load a few times before it reports the error.
        assertTrue(TestSupport.idleUntil(20000) { status(activity) == "Sin pista reproduciéndose" })
        // The row goes back to idle, as on a normal track end.
        assertEquals(R.drawable.bg_sound_button_idle, rowBackground(activity, 0))
    }

    @Test
    fun addRowAddsAButtonDragKeepsTheOrderAndLongPressOpensTheEditor() {
        val activity = start()
        // Position 24, after the first 24 buttons, is the add row, and clicking it appends button
        // 25.
        row(activity, 24).performClick()
        assertEquals(25, ShowManager.getSelectedShow(context).buttons.last())
        assertEquals("Botón 25 añadido", ShadowToast.getTextOfLatestToast())

        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerButtons)
        // ItemTouchHelper and its callback are private and reached by reflection. onMove followed
        // by clearView is the sequence a finished drag produces, and by then the new order is
        // saved.
        val touchHelper = MainActivity::class.java.getDeclaredField("itemTouchHelper").apply { isAccessible = true }.get(activity)
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(touchHelper) as ItemTouchHelper.Callback
        row(activity, 0)
        val first = recycler.findViewHolderForAdapterPosition(0)!!
        assertTrue(callback.onMove(recycler, first, recycler.findViewHolderForAdapterPosition(2)!!))
        callback.clearView(recycler, first)
        // Moving position 0 to 2 turns 1, 2, 3, 4 into 2, 3, 1, 4.
        assertEquals(listOf(2, 3, 1, 4), ShowManager.getSelectedShow(context).buttons.take(4))

        // Rebuilding the activity shows the order is read back from storage and not just kept in
        // the old adapter.
        controller!!.pause().stop().destroy()
        val rebuilt = start()
        assertEquals(listOf(2, 3, 1, 4), (rebuilt.findViewById<RecyclerView>(R.id.recyclerButtons).adapter as SoundButtonAdapter).currentOrder.take(4))
        assertEquals("Botón 2", row(rebuilt, 0).findViewById<TextView>(R.id.txtName).text.toString())

        // A long press opens the editor with the button id at that position and the selected
        // show's id.
        row(rebuilt, 0).performLongClick()
        val edit = shadowOf(rebuilt).nextStartedActivity
        assertEquals(EditButtonActivity::class.java.name, edit.component!!.className)
        assertEquals("2", edit.getStringExtra("buttonId"))
        assertEquals("default", edit.getStringExtra("showId"))
    }

    @Test
    fun showModeCyclesModesPlaysGroupsTogetherAndStopReadiesTheNext() {
        button(1)
        // Button 2 plays with its previous one, so buttons 1 and 2 form one group.
        button(2) { it.copy(playWithPrevious = true) }
        val activity = start()
        val mode = activity.findViewById<TextView>(R.id.btnAppMode)

        // The first mode click goes from NORMAL to SHOW, which readies button 1 without playing
        // it.
        click(activity, R.id.btnAppMode)
        assertEquals("SHOW", mode.text.toString())
        assertEquals("En espera: 1", status(activity))
        assertEquals(R.drawable.bg_sound_button_ready, rowBackground(activity, 0))

        // The group starts together: one track on playerMain and the other in extraPlayers.
        click(activity, R.id.btnPlayShow)
        assertEquals("Reproduciendo: 1 y 2", status(activity))
        assertTrue(TestSupport.idleUntil { AudioEngine.playerMain?.isPlaying == true && AudioEngine.extraPlayers.any { it.player.isPlaying } })
        assertEquals(R.drawable.bg_sound_button_playing, rowBackground(activity, 1))

        // Stop readies the first button after the group, 3. The players fade out within the 2.1 s
        // idle, and row 3 shows ready.
        click(activity, R.id.btnStop)
        assertEquals("En espera: 3", status(activity))
        TestSupport.idle(2100)
        assertFalse(AudioEngine.isAnyPlaying())
        assertEquals(R.drawable.bg_sound_button_ready, rowBackground(activity, 2))

        // Modes cycle SHOW, TALES, NORMAL.
        click(activity, R.id.btnAppMode)
        assertEquals("TALES", mode.text.toString())
        click(activity, R.id.btnAppMode)
        assertEquals("NORMAL", mode.text.toString())
    }

    @Test
    fun showModeTrackEndReadiesTheNextAndAfterPreviousStartsByItself() {
        // Buttons 1 and 2 are short and not looped so that they end on their own. Button 3 follows
        // 2 through playAfterPrevious.
        button(1, ms = 500, loop = false)
        button(2, ms = 500, loop = false)
        button(3) { it.copy(playAfterPrevious = true) }
        val activity = start()
        click(activity, R.id.btnAppMode)
        click(activity, R.id.btnPlayShow)
        // In SHOW mode a track end readies the next button and does not play it.
        assertTrue(TestSupport.idleUntil(10000) { status(activity) == "En espera: 2" })
        assertEquals(R.drawable.bg_sound_button_ready, rowBackground(activity, 1))
        assertFalse(isPlaying())

        // Playing 2 then starts 3 by itself when 2 ends.
        click(activity, R.id.btnPlayShow)
        assertTrue(TestSupport.idleUntil(10000) { status(activity) == "Reproduciendo: 3" })
        assertTrue(TestSupport.idleUntil { isPlaying() })
    }

    @Test
    fun taleModePlaysBackgroundUnderEffectsWithMixerAndLayeredStop() {
        // Buttons 1 and 3 are background tracks and 2 is an effect.
        button(1) { it.copy(isBackground = true) }
        button(2)
        button(3) { it.copy(isBackground = true) }
        val activity = start()
        // Two mode clicks reach TALES, which shows the mixer and readies the first background
        // button, 1.
        click(activity, R.id.btnAppMode); click(activity, R.id.btnAppMode)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutMixer).visibility)
        assertEquals("En espera fondo: 1", status(activity))

        // The background button plays on the background player, and a later effect plays on
        // playerMain while it continues.
        row(activity, 0).performClick()
        assertTrue(TestSupport.idleUntil { AudioEngine.getPlayerBackground()?.isPlaying == true })
        assertEquals("Fondo reproduciendo: 1", status(activity))
        row(activity, 1).performClick()
        assertTrue(TestSupport.idleUntil { AudioEngine.playerMain?.isPlaying == true && AudioEngine.getPlayerBackground()!!.isPlaying })

        // Mixer bars are percent: 50 sets the background volume to 0.5, and 25 sets the effects
        // volume to 0.25.
        activity.findViewById<SeekBar>(R.id.seekMixerBackground).progress = 50
        activity.findViewById<SeekBar>(R.id.seekMixerEffects).progress = 25
        assertEquals(0.5f, AudioEngine.getPlayerBackground()!!.volume, 0.01f)
        assertEquals(0.25f, AudioEngine.playerMain!!.volume, 0.01f)

        // The first stop fades out only the effect, and playerMain is gone once the fade has run.
        click(activity, R.id.btnStop)
        assertEquals("Efecto parado. Fondo sigue.", status(activity))
        TestSupport.idle(1100)
        assertNull(AudioEngine.playerMain)
        assertTrue(TestSupport.idleUntil { AudioEngine.getPlayerBackground()!!.isPlaying })

        // The second stop ends the background and readies the next background button, 3.
        click(activity, R.id.btnStop)
        assertEquals("STOP. Fondo espera: 3", status(activity))
        TestSupport.idle(1100)
        assertNull(AudioEngine.getPlayerBackground())
        assertEquals(R.drawable.bg_sound_button_ready, rowBackground(activity, 2))
    }

    @Test
    fun volumeSliderFollowsTheMusicStreamAndProgressSeeks() {
        button(1, ms = 20000)
        val activity = start()
        val audio = context.getSystemService(AudioManager::class.java)
        val volume = activity.findViewById<SeekBar>(R.id.seekVolumen)
        // The volume slider's max is the music stream's max, and moving it sets that stream.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.max)
        volume.progress = 5
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // A stream change made outside the screen only reaches the slider after a change is
        // notified on Settings.System's content uri.
        context.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        TestSupport.idle(20)
        assertEquals(3, volume.progress)

        row(activity, 0).performClick()
        // The total is written by a progress update that sees the player play.
        val total = activity.findViewById<TextView>(R.id.txtProgresoTotal)
        assertTrue(TestSupport.idleUntil { total.text.toString() == "00:20" })
        val progress = activity.findViewById<SeekBar>(R.id.seekProgreso)
        // The bar runs to 100, so progress 50 seeks to half of the 20 s track, at least 10000 ms.
        shadowOf(progress).onSeekBarChangeListener.onProgressChanged(progress, 50, true)
        assertTrue(AudioEngine.getPlayer()!!.currentPosition >= 10000)
    }

    @Test
    fun groupSeekStartsAPendingMainAndMovesEachExtraInItsOwnFile() {
        // Button 1 waits 5 s before starting, and buttons 2 and 3 start with it, so the group's
        // timeline is 5 s plus a 20 s track, 25 s in all.
        button(1, ms = 20000) { it.copy(startDelaySec = 5f, trimEndMs = 20000) }
        button(2, ms = 20000) { it.copy(playWithPrevious = true, trimEndMs = 20000) }
        button(3, ms = 20000) { it.copy(playWithPrevious = true, trimEndMs = 20000) }
        val activity = start()
        click(activity, R.id.btnAppMode)
        click(activity, R.id.btnPlayShow)
        assertTrue(TestSupport.idleUntil { AudioEngine.extraPlayers.size == 2 && AudioEngine.extraPlayers.all { it.player.duration > 0 } })
        // pendingPlayMain is still set, so the main has not started yet because of its delay.
        assertNotNull(activity.pendingPlayMain)

        val progress = activity.findViewById<SeekBar>(R.id.seekProgreso)
        shadowOf(progress).onSeekBarChangeListener.onProgressChanged(progress, 50, true) // 12.5 s of 25 s
        // The extras start at once, so 12.5 s on the group's timeline is 12.5 s into each extra's
        // own file.
        assertTrue(AudioEngine.extraPlayers.all { it.player.currentPosition >= 12000 })
        // The seek passes the delay, so the pending main starts playing and the track change
        // completes.
        assertTrue(TestSupport.idleUntil { AudioEngine.playerMain?.isPlaying == true && !activity.changingTrack })
    }

    @Test
    fun engineKeepsItsStateWhenStopsPausesAndStartsOverlap() {
        val a = TestSupport.writeWav(File(context.filesDir, "motor_a.mp3"), 2000).absolutePath
        val b = TestSupport.writeWav(File(context.filesDir, "motor_b.mp3"), 2000).absolutePath
        var completions = 0
        // Counts the track-completed callbacks the engine reports.
        AudioEngine.setOnTrackCompletedListener { completions++ }

        // A main track's stop fade ends as a track end while the background plays on.
        AudioEngine.playBackgroundWithFade(context, a, loop = true, fadeInMs = 0)
        AudioEngine.playWithFade(context, b, loop = true, fadeInMs = 0)
        assertTrue(TestSupport.idleUntil { AudioEngine.playerMain?.isPlaying == true && AudioEngine.getPlayerBackground()?.isPlaying == true })
        AudioEngine.stopMainWithFade(200)
        TestSupport.idle(300)
        assertEquals(1, completions)

        // A track started during the last one's stop fade plays, and a later stop stops it.
        AudioEngine.playWithFade(context, a, loop = true, fadeInMs = 0)
        assertTrue(TestSupport.idleUntil { isPlaying() })
        AudioEngine.stopMainWithFade(300)
        AudioEngine.playWithFade(context, b, loop = true, fadeInMs = 0)
        TestSupport.idle(400)
        assertTrue(TestSupport.idleUntil { playing("motor_b.mp3") })
        // A stop with 0 ms releases the main player at once.
        AudioEngine.stopMainWithFade(0)
        assertNull(AudioEngine.playerMain)
        AudioEngine.stopBackgroundWithFade(300)
        AudioEngine.playBackgroundWithFade(context, b, loop = true, fadeInMs = 0)
        TestSupport.idle(400)
        assertTrue(TestSupport.idleUntil { AudioEngine.getPlayerBackground()?.isPlaying == true })
        // The same holds for the background player.
        AudioEngine.stopBackgroundWithFade(0)
        assertNull(AudioEngine.getPlayerBackground())

        // A pause completes once and holds a track started during it; a stop with a fade ends it.
        AudioEngine.playWithFade(context, a, loop = true, fadeInMs = 0)
        assertTrue(TestSupport.idleUntil { isPlaying() })
        var paused = 0
        // With 0 ms the pause callback has already run once when pauseWithFade returns.
        AudioEngine.pauseWithFade(0) { paused++ }
        assertEquals(1, paused)
        AudioEngine.playWithFade(context, b, loop = true, fadeInMs = 0)
        assertTrue(TestSupport.idleUntil { AudioEngine.playerMain?.playbackState == Player.STATE_READY })
        // The track started during the pause is prepared but held with playWhenReady false.
        assertFalse(AudioEngine.playerMain!!.playWhenReady)
        AudioEngine.stopWithFade(100)
        TestSupport.idle(200)
        // A stop with a fade also clears the paused state.
        assertFalse(AudioEngine.isPaused)
    }

    @Test
    fun mediaKeyPlaysTheShowOrStopsWithDebounceAndFlashlight() {
        button(1); button(2)
        // The flash is enabled in preferences and the shadow camera is given a flash, so a media
        // key can blink the torch.
        FlashlightPrefs.setFlashlightEnabled(context, true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val camera = context.getSystemService(CameraManager::class.java)
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val activity = start()
        val key = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)

        click(activity, R.id.btnAppMode)
        // In SHOW mode the key plays the show, and the torch is on, then off again after 60 ms.
        assertTrue(activity.dispatchKeyEvent(key))
        assertEquals("Reproduciendo: 1", status(activity))
        assertTrue(shadowOf(camera).getTorchMode("0"))
        TestSupport.idle(60)
        assertFalse(shadowOf(camera).getTorchMode("0"))
        activity.dispatchKeyEvent(key) // within a second: ignored
        assertEquals("Reproduciendo: 1", status(activity))
        TestSupport.idle(300)
        activity.dispatchKeyEvent(key) // ignored too, so undo still goes back to before the first
        assertTrue(TestSupport.idleUntil { isPlaying() })
        undo(activity)
        // Undo goes back to before the first key press: button 1 is ready again.
        assertEquals(R.drawable.bg_sound_button_ready, rowBackground(activity, 0))

        click(activity, R.id.btnAppMode); click(activity, R.id.btnAppMode) // NORMAL
        row(activity, 1).performClick()
        TestSupport.idle(1000) // past the debounce
        // After the debounce, the NORMAL-mode track is playing and no track change is in progress.
        assertTrue(TestSupport.idleUntil { playing("pista_2.mp3") && !activity.changingTrack })
        // In NORMAL mode the same key stops the playing track, and the audio is gone after the
        // fade.
        activity.dispatchKeyEvent(key)
        assertEquals("STOP", status(activity))
        TestSupport.idle(1100)
        assertFalse(AudioEngine.isAnyPlaying())
    }

    @Test
    fun bluetoothPeripheralConnectingPlaysTheShow() {
        button(1)
        val activity = start()
        click(activity, R.id.btnAppMode)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        // A BluetoothClass is built from a parcel holding only the class int, here the peripheral
        // major class.
        val parcel = Parcel.obtain().apply { writeInt(BluetoothClass.Device.Major.PERIPHERAL); setDataPosition(0) }
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
        // An ACL-connected broadcast from that device acts like the play key in SHOW mode.
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        TestSupport.idle(20)
        assertEquals("Bluetooth Activado", ShadowToast.getTextOfLatestToast())
        assertEquals("Reproduciendo: 1", status(activity))
    }

    @Test
    fun menuLocksRotationOpensSettingsAndExitsAfterAsking() {
        val activity = start()
        // Robolectric's activity context is not tied to a display as a device's is.
        activity.baseContext.javaClass.getDeclaredField("mContextType").apply { isAccessible = true }.setInt(activity.baseContext, 2)
        // MainActivity starts MainService on creation. Running the service's start command shows
        // it posts a foreground notification.
        val started = shadowOf(activity).nextStartedService
        assertEquals(MainService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(MainService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // The lock item toggles: the first click locks to portrait, the second unlocks.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_lock))
        assertTrue(activity.isOrientationLocked)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_lock))
        assertFalse(activity.isOrientationLocked)

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_config))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Exit asks first. Confirming finishes the screen and stops MainService.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_exit))
        assertFalse(activity.isFinishing)
        TestSupport.pressDialogButton()
        assertTrue(activity.isFinishing)
        assertEquals(MainService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun doubleBackWithinTwoSecondsExits() {
        val activity = start()
        // The first back press only warns. A second press after more than 2 s counts as a new
        // first press, and one within 2 s exits.
        activity.onBackPressed()
        assertEquals("Presiona ATRÁS de nuevo para salir de SoundMagic3", ShadowToast.getTextOfLatestToast())
        TestSupport.idle(2100)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        TestSupport.idle(500)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        controller!!.pause().stop().destroy()
        controller = null
        // After destroy the text is set by hand, so any progress update still scheduled would
        // overwrite it.
        val total = activity.findViewById<TextView>(R.id.txtProgresoTotal)
        total.text = "--"
        TestSupport.idle(400)
        assertEquals("--", total.text.toString()) // the progress updates end with the screen
    }

    @Test
    fun undoRestoresTheStateBeforeTheLastActionOnce() {
        button(1); button(2)
        val activity = start()
        row(activity, 0).performClick()
        TestSupport.idle(400)
        // Undo restores whatever button 1 was doing when button 2 was pressed.
        assertTrue(TestSupport.idleUntil { playing("pista_1.mp3") }) // what the snapshot records
        row(activity, 1).performClick()
        assertEquals("Reproduciendo botón 2", status(activity))
        TestSupport.idle(700)

        // Undo restores button 1 and its status at once.
        undo(activity)
        assertEquals("Acción deshecha", ShadowToast.getTextOfLatestToast())
        assertEquals("Reproduciendo botón 1", status(activity))
        // Undo's own half-second stop fade runs while button 1 starts again: the player gets
        // ready in real time, as on a device.
        TestSupport.idle(600, stepMs = 1)
        assertTrue(TestSupport.idleUntil { playing("pista_1.mp3") })

        // Only one step is kept, so a second undo finds nothing to restore.
        undo(activity)
        assertEquals("No hay acción para deshacer", ShadowToast.getTextOfLatestToast())
    }
}
