/*
 * Starts a background track: it calls stopBackgroundImmediate, stores trim, fade and loop settings
 * on AudioEngine, and builds a new player with BackgroundTrackReady and BackgroundTrackNoop as
 * callbacks. If the engine is not paused, the player starts and startFadeBackground gets fadeInMs,
 * the target and 0f. Otherwise the player stays at volume 0 and the target is kept in
 * pausedVolumeBackground. On any exception the partly built player is released and cleared.
 */
package com.example.soundshow

import android.content.Context

internal class BackgroundStart(
    private val trimEndMs: Int,
    private val fadeOutMs: Int,
    private val loop: Boolean,
    private val volume: Int,
    private val context: Context,
    private val path: String,
    private val trimStartMs: Int,
    private val fadeInMs: Int
) : () -> Unit {
    override fun invoke() {
        AudioEngine.stopBackgroundImmediate()
        try {
            AudioEngine.currentVolumeBackground = 0f
            AudioEngine.bgTrimEndMs = trimEndMs
            AudioEngine.bgFadeOutMs = fadeOutMs
            AudioEngine.isBgLoop = loop
            AudioEngine.isBackgroundStopping = false
            // Volume arrives as a percentage, so 80 gives a target of 0.8f.
            val target = volume / 100f
            AudioEngine.baseVolumeBackground = target
            AudioEngine.playerBackground = AudioEngine.createPlayer(context, path, loop, trimStartMs, trimEndMs, BackgroundTrackReady, BackgroundTrackNoop)
            if (!AudioEngine.isPaused) { AudioEngine.playerBackground?.play(); AudioEngine.startFadeBackground(fadeInMs, target, 0f, null) }
            else { AudioEngine.playerBackground?.setVolume(0f); AudioEngine.currentVolumeBackground = 0f; AudioEngine.pausedVolumeBackground = target }
        } catch (e: Exception) {
            e.printStackTrace()
            // Release can itself throw on a broken player, so it is guarded to make sure the field
            // is still cleared.
            try { AudioEngine.playerBackground?.release() } catch (_: Exception) { }
            AudioEngine.playerBackground = null
        }
    }
}
