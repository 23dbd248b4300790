/*
 * Runs the same stepped fade as the main and background fades, but for a single extra player. Each
 * tick writes the eased, clamped level into ep.volume and applies it times the foreground master
 * multiplier. At ratio 1 it clears ep.fadeRunnable and calls onComplete.
 */
package com.example.soundshow

    internal class FadeExtraRunnable(private val ep: AudioEngine.ExtraPlayer, private val onComplete: (() -> Unit)?, private val startTime: Long, private val durationMs: Int, private val startVolume: Float, private val targetVolume: Float, private val updateInterval: Long) : Runnable {
        override fun run() {
            // An extra that is no longer in extraPlayers ends its fade at once. onComplete still
            // fires, so counting callbacks still advance.
            if (!AudioEngine.extraPlayers.contains(ep)) { onComplete?.invoke(); return }
            val elapsed = System.currentTimeMillis() - startTime
            var ratio = elapsed.toFloat() / durationMs.toFloat()
            if (ratio >= 1f) ratio = 1f
            // Fading in follows a cubic curve, fading out is linear
            val easedRatio = if (targetVolume > startVolume) {
                ratio * ratio * ratio
            } else {
                ratio
            }
            val newVol = startVolume + (targetVolume - startVolume) * easedRatio
            ep.volume = newVol.coerceIn(0f, 1f)
            try {
                ep.player.setVolume(ep.volume * AudioEngine.masterMultiplierForeground)
            } catch (e: Exception) {
            }
            if (ratio < 1f) {
                AudioEngine.handler.postDelayed(this, updateInterval)
            } else {
                ep.fadeRunnable = null
                onComplete?.invoke()
            }
        }
    }
