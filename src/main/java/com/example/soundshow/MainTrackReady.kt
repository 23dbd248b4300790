package com.example.soundshow

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.max

/**
 * Ready callback for the main player. For tracks that do not loop, it schedules stopMainWithFade
 * so the fade-out ends near the track end.
 */
internal object MainTrackReady : (ExoPlayer) -> Unit {
    override fun invoke(mp: ExoPlayer) {
        if (!AudioEngine.isMainLoop) {
            val dur = mp.duration
            if (dur != C.TIME_UNSET && dur > 0L) {
                // Sin loop: programa el fade-out antes del final de la pista
                val stopAtMs = max(0L, dur - AudioEngine.mainFadeOutMs)
                // With a 10000 ms track and mainFadeOutMs 3000, this runs after 7000 ms. It does
                // nothing if playerMain has since changed or stopped playing.
                val r = Runnable { if (AudioEngine.playerMain == mp && mp.isPlaying) AudioEngine.stopMainWithFade(AudioEngine.mainFadeOutMs) }
                AudioEngine.fallbackRunnableMain = r
                AudioEngine.handler.postDelayed(r, stopAtMs)
            }
        }
    }
}
