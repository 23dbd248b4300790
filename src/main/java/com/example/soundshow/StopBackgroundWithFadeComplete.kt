/*
 * Runs when the background fade-out ends. It cancels any pending background fallback runnable,
 * then stops and releases the player. It resets the background volume and stopping flag before
 * calling onComplete.
 */
package com.example.soundshow

    internal class StopBackgroundWithFadeComplete(private val onComplete: (() -> Unit)?) : () -> Unit {
        override fun invoke() {
            AudioEngine.fallbackRunnableBackground?.let { AudioEngine.handler.removeCallbacks(it) }
            AudioEngine.fallbackRunnableBackground = null
            try { AudioEngine.playerBackground?.stop() } catch (e: Exception) {}
            try { AudioEngine.playerBackground?.release() } catch (e: Exception) {}
            AudioEngine.playerBackground = null
            AudioEngine.currentVolumeBackground = 0f
            AudioEngine.isBackgroundStopping = false
            onComplete?.invoke()
        }
    }
