/*
 * Ready callback for the background player that schedules an early stop for tracks that do not
 * loop.
 */
package com.example.soundshow

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.max

internal object BackgroundTrackReady : (ExoPlayer) -> Unit {
    override fun invoke(mp: ExoPlayer) {
        if (!AudioEngine.isBgLoop) {
            val dur = mp.duration
            // The stop is only scheduled for a known positive duration.
            if (dur != C.TIME_UNSET && dur > 0L) {
                // Sin loop: programa el fade-out antes del final de la pista
                val stopAtMs = max(0L, dur - AudioEngine.bgFadeOutMs)
                // For example, a 30000 ms track with bgFadeOutMs 2000 posts this at 28000 ms. The
                // check skips the fade if the background player was replaced or is no longer
                // playing.
                val r = Runnable { if (AudioEngine.playerBackground == mp && mp.isPlaying) AudioEngine.stopBackgroundWithFade(AudioEngine.bgFadeOutMs) }
                AudioEngine.fallbackRunnableBackground = r
                AudioEngine.handler.postDelayed(r, stopAtMs)
            }
        }
    }
}
