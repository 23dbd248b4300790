/*
 * Finishes a main-track fade-out. It cancels the main fallback runnable, stops and releases the
 * player, and resets the volume and stopping flag. It then calls onComplete and may report that
 * the track is complete.
 */
package com.example.soundshow

    internal class StopMainWithFadeComplete(private val onComplete: (() -> Unit)?) : () -> Unit {
        override fun invoke() {
            AudioEngine.fallbackRunnableMain?.let { AudioEngine.handler.removeCallbacks(it) }
            AudioEngine.fallbackRunnableMain = null
            try { AudioEngine.playerMain?.stop() } catch (e: Exception) {}
            try { AudioEngine.playerMain?.release() } catch (e: Exception) {}
            AudioEngine.playerMain = null
            AudioEngine.currentVolumeMain = 0f
            AudioEngine.isMainStopping = false
            onComplete?.invoke()
            // The track only counts as completed once no extra is still playing
            val anyExtraPlaying = AudioEngine.extraPlayers.any { 
                try { it.player.isPlaying } catch (e: Exception) { false } 
            }
            if (!anyExtraPlaying) {
                AudioEngine.onTrackCompleted?.invoke()
            }
        }
    }
