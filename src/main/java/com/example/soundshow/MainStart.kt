/*
 * Starts a main track: it calls stopMainImmediate, then stores trim start, trim end, fade and loop
 * settings on AudioEngine and builds a player with MainTrackReady and MainTrackCompleted. If the
 * engine is not paused, the player starts and startFadeMain gets fadeInMs, the target and 0f.
 * While paused it stays at volume 0 with the target kept in pausedVolumeMain. On failure it calls
 * stopMainImmediate again instead of releasing the player directly.
 */
package com.example.soundshow

import android.content.Context

internal class MainStart(
    private val trimEndMs: Int,
    private val trimStartMs: Int,
    private val fadeOutMs: Int,
    private val loop: Boolean,
    private val volume: Int,
    private val context: Context,
    private val path: String,
    private val fadeInMs: Int
) : () -> Unit {
    override fun invoke() {
        AudioEngine.stopMainImmediate()
        try {
            AudioEngine.currentVolumeMain = 0f
            AudioEngine.mainTrimEndMs = trimEndMs
            AudioEngine.mainTrimStartMs = trimStartMs
            AudioEngine.mainFadeOutMs = fadeOutMs
            AudioEngine.isMainLoop = loop
            AudioEngine.isMainStopping = false
            // A percentage, so volume 50 becomes 0.5f.
            val target = volume / 100f
            AudioEngine.baseVolumeMain = target
            AudioEngine.playerMain = AudioEngine.createPlayer(context, path, loop, trimStartMs, trimEndMs, MainTrackReady, MainTrackCompleted)
            if (!AudioEngine.isPaused) {
                AudioEngine.playerMain?.play()
                AudioEngine.startFadeMain(fadeInMs, target, 0f, null)
            } else {
                AudioEngine.playerMain?.setVolume(0f)
                AudioEngine.currentVolumeMain = 0f
                AudioEngine.pausedVolumeMain = target
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AudioEngine.stopMainImmediate()
        }
    }
}
