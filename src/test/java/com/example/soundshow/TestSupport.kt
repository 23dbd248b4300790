package com.example.soundshow

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** Shared steps of the tests. */
object TestSupport {

    /**
     * Lets [ms] of fake time pass on the main looper in steps of [stepMs], with a real pause of
     * 1 ms in each so that ExoPlayer's playback thread keeps pace.
     */
    fun idle(ms: Long, stepMs: Long = 10) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            val step = minOf(stepMs, left)
            looper.idleFor(Duration.ofMillis(step))
            Thread.sleep(1)
            left -= step
        }
        looper.idle()
    }

    /** Idles as [idle] does until [condition] holds, for at most [maxMs]; tells whether it held. */
    fun idleUntil(maxMs: Long = 3000, condition: () -> Boolean): Boolean {
        var waited = 0L
        while (!condition()) {
            if (waited >= maxMs) return false
            idle(10)
            waited += 10
        }
        return true
    }

    /** Writes a silent 16-bit mono PCM WAV file of [ms] milliseconds at 8 kHz. */
    fun writeWav(file: File, ms: Int): File {
        val rate = 8000
        val dataBytes = rate * ms / 1000 * 2
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            fun le32(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
            fun le16(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
            out.writeBytes("RIFF"); le32(36 + dataBytes); out.writeBytes("WAVE")
            out.writeBytes("fmt "); le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
            out.writeBytes("data"); le32(dataBytes)
            out.write(ByteArray(dataBytes) { if (it % 2 == 1) ((it / 2) % 64).toByte() else 0 })
        }
        return file
    }

    /**
     * The app's objects outlive a test under Robolectric, where a device would start a new
     * process: the audio engine is put back as the app starts with it.
     */
    fun resetAudioEngine() {
        AudioEngine.stopImmediate()
        AudioEngine.fading = false
        AudioEngine.nextAction = null
        AudioEngine.isMainStopping = false
        AudioEngine.isBackgroundStopping = false
        AudioEngine.setMasterMultiplierForeground(1f)
        AudioEngine.setMasterMultiplierBackground(1f)
        AudioEngine.setOnTrackCompletedListener(null)
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /**
     * Starts the main screen as the licence check hands over to it, with the clocks well past
     * their start as on a device: the debounces count from there.
     */
    fun launchMain(): ActivityController<MainActivity> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()!!

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog. */
    fun pressDialogButton(which: Int = DialogInterface.BUTTON_POSITIVE) {
        val button: Button = when (val dialog = latestDialog()) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which)
            is android.app.AlertDialog -> dialog.getButton(which)
            else -> error("No es un AlertDialog")
        }
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
