/*
 * Ends one extra after its fade: it cancels the extra's fallback runnable, then stops and releases
 * the player and removes it from extraPlayers. It then calls onComplete and, with the extra gone,
 * asks the engine whether foreground playback has finished.
 */
package com.example.soundshow

    internal class StopSingleExtraWithFadeComplete(private val ep: AudioEngine.ExtraPlayer, private val onComplete: (() -> Unit)?) : () -> Unit {
        override fun invoke() {
            ep.fallbackRunnable?.let { AudioEngine.handler.removeCallbacks(it) }
            try { ep.player.stop() } catch (e: Exception) {}
            try { ep.player.release() } catch (e: Exception) {}
            AudioEngine.extraPlayers.remove(ep)
            onComplete?.invoke()
            AudioEngine.checkForegroundCompletion()
        }
    }
