/*
 * Completion callback for the main player that hands it to AudioEngine.handleTrackCompletion.
 */
package com.example.soundshow

import androidx.media3.exoplayer.ExoPlayer

internal object MainTrackCompleted : (ExoPlayer) -> Unit {
    override fun invoke(it: ExoPlayer) { AudioEngine.handleTrackCompletion(it) }
}
