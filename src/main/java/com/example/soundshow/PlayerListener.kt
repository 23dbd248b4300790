/*
 * Bridges ExoPlayer events to the callbacks given to createPlayer, sending completion through
 * AudioEngine.handler.
 */
package com.example.soundshow

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

/**
 * Listener de createPlayer: notifica onReady cuando el player pasa
 * a STATE_READY y onCompletion cuando termina o falla.
 */
internal class PlayerListener(
    private val readyTriggered: Ref.BooleanRef,
    private val onReady: ((ExoPlayer) -> Unit)?,
    private val player: ExoPlayer,
    private val onCompletion: (ExoPlayer) -> Unit
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // STATE_READY can come back after buffering, so the flag keeps onReady to a single call
        // per player.
        if (playbackState == Player.STATE_READY && !readyTriggered.element) {
            readyTriggered.element = true
            onReady?.invoke(player)
        }
        // Posted to the handler, so completion runs after this listener returns, on the handler's
        // thread.
        if (playbackState == Player.STATE_ENDED) AudioEngine.handler.post { onCompletion(player) }
    }
    override fun onPlayerError(error: PlaybackException) {
        Log.e("AudioEngine", "Error de ExoPlayer: ${error.message}")
        // Errors take the same completion path as a normal end.
        AudioEngine.handler.post { onCompletion(player) }
    }
}
