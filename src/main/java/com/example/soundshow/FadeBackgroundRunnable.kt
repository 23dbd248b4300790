/*
 * Fades the background player from startVolume toward targetVolume over durationMs, one tick at a
 * time on the engine handler. It reposts itself every updateInterval ms until the time ratio
 * reaches 1, then clears the engine's background fade slot and calls onComplete.
 */
package com.example.soundshow

    internal class FadeBackgroundRunnable(private val onComplete: (() -> Unit)?, private val startTime: Long, private val durationMs: Int, private val startVolume: Float, private val targetVolume: Float, private val updateInterval: Long) : Runnable {
        override fun run() {
            val bg = AudioEngine.playerBackground
            // If the background player is gone, the fade ends at once, but onComplete still runs
            // so anything waiting on it can go on.
            if (bg == null) {
                onComplete?.invoke()
                return
            }
            val elapsed = System.currentTimeMillis() - startTime
            // With durationMs 1000 and 250 ms elapsed, ratio is 0.25. A fade in then uses 0.25³ ≈
            // 0.0156, so the volume rises slowly at first.
            var ratio = elapsed.toFloat() / durationMs.toFloat()
            if (ratio >= 1f) ratio = 1f
            // Fading in follows a cubic curve, fading out is linear
            val easedRatio = if (targetVolume > startVolume) {
                ratio * ratio * ratio
            } else {
                ratio
            }
            val newVol = startVolume + (targetVolume - startVolume) * easedRatio
            val clamped = newVol.coerceIn(0f, 1f)
            AudioEngine.currentVolumeBackground = clamped
            try {
                bg.setVolume(AudioEngine.currentVolumeBackground * AudioEngine.masterMultiplierBackground)
            } catch (e: Exception) {
            }
            if (ratio < 1f) {
                AudioEngine.handler.postDelayed(this, updateInterval)
            } else {
                AudioEngine.fadeRunnableBackground = null
                onComplete?.invoke()
            }
        }
    }
