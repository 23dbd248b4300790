/*
 * Shared completion check for a pause. Each part's done callback calls it. Nothing happens until
 * the main, extras and background flags are all true. It then pauses the main player, each listed
 * extra and the background player, clears AudioEngine.fading and calls onComplete.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

internal class PauseCompletionCheck(
    private val mainDone: Ref.BooleanRef,
    private val extrasDone: Ref.BooleanRef,
    private val bgDone: Ref.BooleanRef,
    private val playersToPause: List<AudioEngine.ExtraPlayer>,
    private val onComplete: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        if (mainDone.element && extrasDone.element && bgDone.element) {
            // Each pause is guarded on its own, so one failing player does not skip the others or
            // onComplete.
            try { AudioEngine.playerMain?.pause() } catch (_: Exception) { }
            for (ep in playersToPause) {
                try { ep.player.pause() } catch (_: Exception) { }
            }
            try { AudioEngine.playerBackground?.pause() } catch (_: Exception) { }
            AudioEngine.fading = false
            onComplete?.invoke()
        }
    }
}
