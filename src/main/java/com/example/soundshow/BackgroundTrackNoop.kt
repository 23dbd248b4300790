/*
 * Callback passed where MainStart passes its completion handler; it ignores the player.
 */
package com.example.soundshow

import androidx.media3.exoplayer.ExoPlayer

internal object BackgroundTrackNoop : (ExoPlayer) -> Unit {
    override fun invoke(it: ExoPlayer) { }
}
