/*
 * Completion callback for extra players that forwards the player to
 * AudioEngine.handleTrackCompletion.
 */
package com.example.soundshow

import androidx.media3.exoplayer.ExoPlayer

internal object ExtraTrackCompleted : (ExoPlayer) -> Unit {
    override fun invoke(it: ExoPlayer) { AudioEngine.handleTrackCompletion(it) }
}
