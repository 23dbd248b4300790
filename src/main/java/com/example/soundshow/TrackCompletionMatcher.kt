/*
 * Predicate that picks the ExtraPlayer whose player equals the given ExoPlayer, compared with ==.
 */
package com.example.soundshow

import androidx.media3.exoplayer.ExoPlayer

internal class TrackCompletionMatcher(private val mp: ExoPlayer) : (AudioEngine.ExtraPlayer) -> Boolean {
    override fun invoke(it: AudioEngine.ExtraPlayer): Boolean {
        return it.player == mp
    }
}
