/*
 * Fades the main player over durationMs by reposting itself on the engine handler every
 * updateInterval ms. Each tick stores the clamped level in currentVolumeMain and applies it times
 * the foreground master multiplier.
 */
package com.example.soundshow

    internal class FadeMainRunnable(private val onComplete: (() -> Unit)?, private val startTime: Long, private val durationMs: Int, private val startVolume: Float, private val targetVolume: Float, private val updateInterval: Long) : Runnable {
        override fun run() {
            val main = AudioEngine.playerMain
            // With no main player the fade stops at once, but onComplete is still called.
            if (main == null) {
                onComplete?.invoke()
                return
            }
            val elapsed = System.currentTimeMillis() - startTime
            var ratio = elapsed.toFloat() / durationMs.toFloat()
            if (ratio >= 1f) ratio = 1f
            // Fading in follows a cubic curve, fading out is linear
            val easedRatio = if (targetVolume > startVolume) {
                ratio * ratio * ratio
            } else {
                ratio
            }
            // For a fade out from 0.8 to 0 at ratio 0.5, newVol is 0.8 - 0.8 * 0.5 = 0.4.
            val newVol = startVolume + (targetVolume - startVolume) * easedRatio
            val clamped = newVol.coerceIn(0f, 1f)
            AudioEngine.currentVolumeMain = clamped
            try {
                main.setVolume(AudioEngine.currentVolumeMain * AudioEngine.masterMultiplierForeground)
            } catch (e: Exception) {
            }
            if (ratio < 1f) {
                AudioEngine.handler.postDelayed(this, updateInterval)
            } else {
                AudioEngine.fadeRunnableMain = null
                onComplete?.invoke()
            }
        }
    }
