/*
 * Ready callback for a single extra player. It does the same as the background version but reads
 * loop from its constructor and the fade length from ep.
 */
package com.example.soundshow

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.max

internal class ExtraTrackReady(
    private val loop: Boolean,
    private val ep: AudioEngine.ExtraPlayer
) : (ExoPlayer) -> Unit {
    override fun invoke(player: ExoPlayer) {
        if (!loop) {
            val dur = player.duration
            if (dur != C.TIME_UNSET && dur > 0L) {
                // Sin loop: programa el fade-out antes del final de la pista
                val stopAtMs = max(0L, dur - ep.fadeOutMs)
                val r = Runnable {
                    // An extra that was removed from extraPlayers, or that stopped playing, is
                    // left alone when the delay runs out.
                    if (AudioEngine.extraPlayers.contains(ep) && player.isPlaying) {
                        AudioEngine.stopSingleExtraWithFade(ep, ep.fadeOutMs)
                    }
                }
                // Stored on ep, replacing any earlier runnable kept there.
                ep.fallbackRunnable = r
                AudioEngine.handler.postDelayed(r, stopAtMs)
            }
        }
    }
}
