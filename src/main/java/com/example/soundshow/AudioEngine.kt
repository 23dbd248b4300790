/*
 * Mixes one main track, one background track and any number of extra foreground tracks, each on
 * its own ExoPlayer, with trimming, looping, volume fades, pause and resume. Fades and auto-stop
 * timers are Runnables posted to one main-looper Handler; each fade steps about every 16 ms and
 * moves linearly with elapsed wall-clock time. A player's audible volume is its unscaled level
 * (currentVolumeMain, currentVolumeBackground or ExtraPlayer.volume) times the foreground or
 * background master multiplier. Non-looping tracks get a timer that starts their fade-out
 * fadeOutMs before the end, and the completion paths fire onTrackCompleted once no main or extra
 * player still plays. Group pause, resume and stop hold fading until all their fades end, and
 * playWithFade or playBackgroundWithFade called meanwhile wait in nextAction.
 */
package com.example.soundshow

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

object AudioEngine {

	/**
	 * State for one extra foreground track. volume is the level its fade has reached, before the
	 * multiplier; baseVolume is the level it fades in to and is saved for resume; delayMs is read
	 * only by seekGroup; isStopping is set while its stop fade runs. The constructor takes
	 * trimEndMs before trimStartMs, so positional calls such as the one in playExtraWithFade must
	 * keep that order. As a data class its equality compares every field, and list contains and
	 * remove rely on that.
	 */
	data class ExtraPlayer(
		var player: ExoPlayer,
		var volume: Float = 0f,
		var trimEndMs: Int = 0,
		var trimStartMs: Int = 0,
		var delayMs: Long = 0,
		var fadeOutMs: Int = 2000,
		var isLoop: Boolean = false,
		var baseVolume: Float = 1.0f,
		var fadeRunnable: Runnable? = null,
		var fallbackRunnable: Runnable? = null,
		var isStopping: Boolean = false
	)

	/**
	 * playerMain and playerBackground are replaced by the play calls and set to null once
	 * released; extraPlayers keeps one entry per started extra until it ends or is stopped.
	 */
	internal var playerMain: ExoPlayer? = null
	internal var playerBackground: ExoPlayer? = null
	internal val extraPlayers = mutableListOf<ExtraPlayer>()

	/**
	 * Settings of the current main track stored by playWithFade; mainFadeOutMs decides how early
	 * recalcMainTimers starts the automatic fade-out.
	 */
	internal var mainTrimStartMs: Int = 0
	internal var mainFadeOutMs: Int = 0
	internal var mainTrimEndMs: Int = 0
	internal var isMainLoop = false
	/**
	 * Offset of the main track on the group timeline; seekGroup subtracts it, and callers set it.
	 */
	var mainDelayMs: Long = 0

	internal var bgTrimEndMs: Int = 0
	internal var bgFadeOutMs: Int = 0
	internal var isBgLoop = false

	/**
	 * Fade-in targets set by the play calls as volume / 100, e.g. 75 gives 0.75; pauseWithFade
	 * saves them as resume levels.
	 */
	internal var baseVolumeMain = 1.0f
	internal var baseVolumeBackground = 1.0f

	/**
	 * Invoked from handleTrackCompletion, stopMainWithFade and checkForegroundCompletion when no
	 * main or extra player is still playing; background playback is not checked.
	 */
	internal var onTrackCompleted: (() -> Unit)? = null
	fun setOnTrackCompletedListener(listener: (() -> Unit)?) {
		onTrackCompleted = listener
	}

	/**
	 * Scales applied on top of every fade level; fades read them on each step, so a change also
	 * carries into fades already running.
	 */
	internal var masterMultiplierForeground = 1.0f
	internal var masterMultiplierBackground = 1.0f

	/**
	 * Clamps to 0..1 and reapplies at once, e.g. a main level of 0.8 with multiplier 0.5 gives
	 * player volume 0.4. Each extra is guarded so one failing player does not stop the rest.
	 */
	fun setMasterMultiplierForeground(multiplier: Float) {
		masterMultiplierForeground = multiplier.coerceIn(0f, 1f)
		playerMain?.volume = currentVolumeMain * masterMultiplierForeground
		extraPlayers.forEach {
			try { it.player.volume = it.volume * masterMultiplierForeground } catch (_: Exception) {}
		}
	}

	/**
	 * Same as the foreground setter, for the background player only.
	 */
	fun setMasterMultiplierBackground(multiplier: Float) {
		masterMultiplierBackground = multiplier.coerceIn(0f, 1f)
		playerBackground?.volume = currentVolumeBackground * masterMultiplierBackground
	}

	/**
	 * Unscaled levels the main and background fades have reached; setMainVolume and the stop paths
	 * also write them, and pause and stop fade down from them.
	 */
	internal var currentVolumeMain = 0f
	internal var currentVolumeBackground = 0f

	/**
	 * Set at the start of pauseWithFade, cleared by resumeWithFade, stopWithFade and every
	 * immediate stop except stopBackgroundImmediate; while set, newly ready players stay silent
	 * instead of starting.
	 */
	var isPaused = false
		private set

	/**
	 * True while a group pause, resume or stop waits for its fades. nextAction holds one deferred
	 * play call; a later deferred call replaces an earlier one, so only the latest runs when the
	 * group finishes.
	 */
	internal var fading = false
	internal var nextAction: (() -> Unit)? = null

	/**
	 * Runs every fade step and auto-stop timer; the Runnable fields keep the posted callbacks so
	 * they can be removed again.
	 */
	internal val handler = Handler(Looper.getMainLooper())
	internal var fadeRunnableMain: Runnable? = null
	internal var fadeRunnableBackground: Runnable? = null

	/**
	 * Auto-stop timers; recalcMainTimers arms fallbackRunnableMain, and the stop paths cancel
	 * both.
	 */
	internal var fallbackRunnableMain: Runnable? = null
	internal var fallbackRunnableBackground: Runnable? = null

	/**
	 * Runs the action now or, while fading is set, stores it for the running pause, resume or stop
	 * to invoke when its fades end.
	 */
	private fun safeExecute(action: () -> Unit) {
		if (fading) nextAction = action else action()
	}

	/**
	 * Builds and prepares a player at volume 0 without starting it; the caller starts it from
	 * onReady or right away. Passing false with the audio attributes leaves audio focus unhandled
	 * by the player.
	 */
	internal fun createPlayer(
		context: Context, path: String, loop: Boolean,
		trimStartMs: Int, trimEndMs: Int,
		onReady: ((ExoPlayer) -> Unit)? = null,
		onCompletion: (ExoPlayer) -> Unit
	): ExoPlayer {

		val player = ExoPlayer.Builder(context).build().apply {
			setWakeMode(C.WAKE_MODE_LOCAL)
			val attrs = AudioAttributes.Builder()
				.setUsage(C.USAGE_MEDIA)
				.setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
				.build()
			setAudioAttributes(attrs, false)
			// Repeat mode applies to the clipped item, so a looping track repeats between its trim
			// points.
			repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF

			// Recorte de la pista
			val clippingBuilder = MediaItem.ClippingConfiguration.Builder()
				.setStartPositionMs(if (trimStartMs > 0) trimStartMs.toLong() else 0L)

			// An end trim counts only when it lies after the start trim, e.g. start 5000 and end
			// 3000 sets no end and the track plays to the end of the file; a start of 0 or less
			// clips from 0.
			if (trimEndMs > trimStartMs && trimEndMs > 0) {
				clippingBuilder.setEndPositionMs(trimEndMs.toLong())
			}

			val mediaItem = MediaItem.Builder()
				.setUri(path)
				.setClippingConfiguration(clippingBuilder.build())
				.build()

			setMediaItem(mediaItem)

			// STATE_READY comes again after seeks and rebuffering, so PlayerListener limits onReady
			// to the first time. STATE_ENDED and playback errors end the track.
			addListener(PlayerListener(Ref.BooleanRef(), onReady, this, onCompletion))
			// Starting silent leaves the caller's fade-in as the only way the track becomes
			// audible.
			volume = 0f
			prepare()
		}
		return player
	}

	/**
	 * Handles a main or extra track that ended or failed. The main player is kept, only its
	 * auto-stop timer is cancelled; an extra is released and removed. If nothing else in the
	 * foreground still plays, onTrackCompleted fires; otherwise the remaining players get their
	 * levels reapplied with the current multiplier.
	 */
	internal fun handleTrackCompletion(player: ExoPlayer) {
		val isMain = (player == playerMain)
		val isExtra = extraPlayers.any { it.player == player }

		if (isMain) {
			fallbackRunnableMain?.let { handler.removeCallbacks(it) }
			fallbackRunnableMain = null
		}
		if (isExtra) {
			// Buscamos el temporizador de este reproductor en concreto para cancelarlo
			extraPlayers.find { it.player == player }?.fallbackRunnable?.let { handler.removeCallbacks(it) }
			try { player.release() } catch (_: Exception) {}
			extraPlayers.removeAll { it.player == player }
		}
		// A player that throws counts as not playing, so it cannot hold back the completion
		// callback.
		val isMainPlaying = try { playerMain?.isPlaying == true } catch(_:Exception) { false }
		val areExtrasPlaying = extraPlayers.any { try { it.player.isPlaying } catch(_:Exception) { false } }

		if (!isMainPlaying && !areExtrasPlaying) {
			onTrackCompleted?.invoke()
		} else {
			if (isMainPlaying) {
				try {
					playerMain?.volume = currentVolumeMain * masterMultiplierForeground
				} catch (_: Exception) {}
			}
			// Actualizamos el volumen de los reproductores extra que ya han arrancado
			extraPlayers.forEach {
				try {
					it.player.volume = it.volume * masterMultiplierForeground
				} catch (_: Exception) {}
			}
		}
	}

	/**
	 * Replaces the main track, deferred through safeExecute while a group fade runs. The settings
	 * are stored before the new player exists because createPlayer and recalcMainTimers read them.
	 * volume is a percentage, e.g. 80 gives baseVolumeMain 0.8.
	 */
	fun playWithFade(
		context: Context,
		path: String,
		loop: Boolean = false,
		fadeInMs: Int = 2000,
		fadeOutMs: Int = 2000,
		volume: Int = 100,
		trimStartMs: Int = 0,
		trimEndMs: Int = 0
	) {
		safeExecute {
			mainTrimStartMs = trimStartMs
			mainTrimEndMs = trimEndMs
			mainFadeOutMs = fadeOutMs
			isMainLoop = loop
			baseVolumeMain = volume / 100f

			// A stop fade still running on the old player is dropped with it, so it can neither
			// release the new player nor leave isMainStopping set.
			fadeRunnableMain?.let { handler.removeCallbacks(it) }
			isMainStopping = false
			try {
				playerMain?.let {
					it.stop()
					it.release()
				}
			} catch (_: Exception) {}

			// onReady starts playback, arms the auto-stop timer from position 0 and fades from 0
			// to baseVolumeMain. While paused the player stays silent and resume fades it in.
			playerMain = createPlayer(context, path, loop, mainTrimStartMs, mainTrimEndMs,
				onReady = { ready ->
					if (!isPaused) {
						ready.play()
						recalcMainTimers(0)
						startFadeMain(fadeInMs, baseVolumeMain, 0f, null)
					} else pausedVolumeMain = baseVolumeMain
				},
				onCompletion = { handleTrackCompletion(it) }
			)
		}
	}

	/**
	 * Clamps the percentage, e.g. 150 becomes 1.0, and sets the level directly; a main fade still
	 * running overwrites it on its next step.
	 */
	fun setMainVolume(volumePercent: Int) {
		currentVolumeMain = (volumePercent.coerceIn(0, 100)) / 100f
		try {
			playerMain?.volume = currentVolumeMain * masterMultiplierForeground
		} catch (_: Exception) {}
	}

	/**
	 * Prefers a playing main player, then the first playing extra, and otherwise returns
	 * playerMain even if it is stopped or null.
	 */
	fun getPlayer(): Player? {
		if (playerMain?.isPlaying == true) return playerMain
		return extraPlayers.find { try { it.player.isPlaying } catch (_: Exception) { false } }?.player ?: playerMain
	}

	fun getPlayerBackground(): Player? = playerBackground

	/**
	 * Among playing main and extra players, picks the most time left, e.g. main at 20000 of 60000
	 * (40000 left) beats an extra at 0 of 30000. Ties keep the earlier player, main first; a
	 * duration of C.TIME_UNSET gives a negative remainder and is never chosen; null if none plays.
	 */
	fun getLongestForegroundPlayer(): Player? {
		var best: Player? = null
		var bestRem = -1L
		playerMain?.let {
			try {
				if (it.isPlaying) {
					val rem = it.duration - it.currentPosition
					if (rem > bestRem) { bestRem = rem; best = it }
				}
			} catch (_: Exception) {}
		}
		extraPlayers.forEach {
			try {
				if (it.player.isPlaying) {
					val rem = it.player.duration - it.player.currentPosition
					if (rem > bestRem) { bestRem = rem; best = it.player }
				}
			} catch (_: Exception) {}
		}
		return best
	}

	// Movemos solo el tiempo virtual del reproductor principal
	fun seekBoth(positionMs: Int) {
		// Does nothing without a main player, with an unknown duration or with a position past the
		// end; after a seek the auto-stop timer is rebuilt from the new position.
		if (playerMain == null) return

		if (playerMain?.duration == C.TIME_UNSET) return
		if (positionMs.toLong() > playerMain!!.duration) return
		try {
			playerMain?.seekTo(positionMs.toLong())
			recalcMainTimers(positionMs)
		} catch (_: Exception) {}
	}

	/**
	 * Seeks main and extras on a shared timeline where each track begins at its own delay: local
	 * position is group position minus delay, floored at 0, e.g. group 10000 with delay 4000 seeks
	 * to 6000 and group 3000 seeks to 0. A player whose duration is unknown or shorter than the
	 * local position is left where it is.
	 */
	fun seekGroup(groupPositionMs: Int) {
		playerMain?.let {
			val localPos = (groupPositionMs - mainDelayMs.toInt()).coerceAtLeast(0)
			val dur = try { it.duration } catch(_:Exception){0L}
			if (dur > 0 && localPos.toLong() <= dur) {
				try { it.seekTo(localPos.toLong()); recalcMainTimers(localPos) } catch (_: Exception) {}
			}
		}
		// For non-looping extras the auto-stop timer is re-armed from the new position, as
		// recalcExtraTimers does.
		extraPlayers.toList().forEach { ep ->
			val localPos = (groupPositionMs - ep.delayMs.toInt()).coerceAtLeast(0)
			val dur = try { ep.player.duration } catch(_:Exception){0L}
			if (dur > 0 && localPos.toLong() <= dur) {
				try {
					ep.fallbackRunnable?.let { handler.removeCallbacks(it) }
					ep.player.seekTo(localPos.toLong())
					if (!ep.isLoop) {
						val remaining = dur - localPos
						if (remaining > 0) {
							// E.g. duration 30000, position 25000, fade-out 2000: the fade starts
							// 3000 ms from now and ends with the track.
							val delay = (remaining - ep.fadeOutMs).coerceAtLeast(0)
							val run = Runnable {
								if (extraPlayers.contains(ep)) {
									if (ep.player.isPlaying) stopSingleExtraWithFade(ep, ep.fadeOutMs)
								}
							}
							ep.fallbackRunnable = run
							handler.postDelayed(run, delay)
						}
					}
				} catch (_: Exception) {}
			}
		}
	}

	/**
	 * Returns false only when no extra matches; the position is capped at the duration before
	 * seeking.
	 */
	fun seekExtra(filePath: String, trackPosMs: Int, trimStartMs: Int, trimEndMs: Int, loop: Boolean, fadeOutMs: Int): Boolean {
		// Extras are matched by file, trim values and loop flag. The first match is used.
		val ep = extraPlayers.find { it.player.currentMediaItem?.localConfiguration?.uri?.toString() == filePath &&
			it.trimStartMs == trimStartMs && it.trimEndMs == trimEndMs && it.isLoop == loop } ?: return false
		val dur = try { ep.player.duration } catch(_:Exception){0L}
		if (dur <= 0) return true // Se da por atendido, simplemente se ignora

		val safePos = trackPosMs.toLong().coerceAtMost(dur)
		try {
			ep.fallbackRunnable?.let { handler.removeCallbacks(it) }
			ep.player.seekTo(safePos)
			if (!ep.isLoop) {
				val remaining = dur - safePos
				if (remaining > 0) {
					// With less time left than the fade-out the delay is 0 and the fade starts at
					// once, e.g. 1000 ms left with fadeOutMs 2000, so the track ends before the
					// fade does.
					val delay = (remaining - ep.fadeOutMs).coerceAtLeast(0)
					val run = Runnable {
						if (extraPlayers.contains(ep)) {
							if (ep.player.isPlaying) stopSingleExtraWithFade(ep, ep.fadeOutMs)
						}
					}
					ep.fallbackRunnable = run
					handler.postDelayed(run, delay)
				}
			}
		} catch (_: Exception) {}
		return true
	}

	/**
	 * Replaces the main auto-stop timer; looping tracks get none. The delay assumes playback runs
	 * in real time from currentPosMs, so seeks and resume rebuild it, and the runnable checks
	 * isPlaying when it fires, so a paused or released main player is left alone.
	 */
	private fun recalcMainTimers(currentPosMs: Int) {
		fallbackRunnableMain?.let { handler.removeCallbacks(it) }
		fallbackRunnableMain = null
		if (!isMainLoop) {
			playerMain?.let { pl ->
				val dur = pl.duration
				if (dur != C.TIME_UNSET && dur > 0) {
					val rem = dur - currentPosMs
					if (rem > 0) {
						val delay = (rem - mainFadeOutMs).coerceAtLeast(0).toLong()
						val run = Runnable { if (playerMain?.isPlaying == true) stopMainWithFade(mainFadeOutMs) }
						fallbackRunnableMain = run
						handler.postDelayed(run, delay)
					}
				}
			}
		}
	}

	/**
	 * Same as recalcMainTimers for one extra, using its own fadeOutMs; the runnable also skips an
	 * extra no longer in the list.
	 */
	private fun recalcExtraTimers(ep: ExtraPlayer, currentPosMs: Int) {
		ep.fallbackRunnable?.let { handler.removeCallbacks(it) }
		ep.fallbackRunnable = null
		if (!ep.isLoop) {
			val dur = try { ep.player.duration } catch (_:Exception){0L}
			if (dur != C.TIME_UNSET && dur > 0) {
				val rem = dur - currentPosMs
				if (rem > 0) {
					val delay = (rem - ep.fadeOutMs).coerceAtLeast(0).toLong()
					val run = Runnable { if(extraPlayers.contains(ep) && ep.player.isPlaying) stopSingleExtraWithFade(ep, ep.fadeOutMs) }
					ep.fallbackRunnable = run
					handler.postDelayed(run, delay)
				}
			}
		}
	}

	/**
	 * Fades main, extras and background to 0 and pauses them, then runs onComplete and a deferred
	 * play call once. Resume levels are saved from the base volumes, not the levels fades have
	 * reached. A call while already paused returns without calling onComplete.
	 */
	fun pauseWithFade(durationMs: Int, onComplete: (() -> Unit)? = null) {
		if (isPaused) return
		isPaused = true
		fading = true
		pausedVolumeMain = baseVolumeMain
		pausedVolumeExtras.clear()
		val extrasSnapshot = extraPlayers.toList()
		extrasSnapshot.forEach { ep ->
			if (!ep.isStopping) pausedVolumeExtras[ep.player] = ep.baseVolume
		}
		pausedVolumeBackground = baseVolumeBackground

		var mainReady = playerMain == null
		var extrasReady = extrasSnapshot.isEmpty()
		var bgReady = playerBackground == null

		// Each group starts ready if its player is absent. The final call at the end covers the
		// case where everything is ready at once; finished keeps the completion to one run.
		var finished = false
		val checkAllDone = {
			if (!finished && mainReady && extrasReady && bgReady) {
				finished = true
				extrasSnapshot.forEach { try { it.player.pause() } catch (_: Exception) {} }
				fading = false
				onComplete?.invoke()
				val action = nextAction
				nextAction = null
				action?.invoke()
			}
		}

		if (!mainReady) {
			// A player in its stop fade is paused at once instead of faded: starting a new fade
			// would remove the stop fade, and its completion, which releases the player, would
			// never run.
			if (isMainStopping) {
				try { playerMain?.pause() } catch (_: Exception) {}
				mainReady = true
			} else {
				startFadeMain(durationMs, 0f, currentVolumeMain, onComplete = {
					try { playerMain?.pause() } catch (_: Exception) {}
					mainReady = true
					checkAllDone()
				})
			}
		}

		if (!extrasReady) {
			val total = extrasSnapshot.size
			var done = 0
			// Stopping extras count as done at once; the others are paused only in checkAllDone,
			// after every extra fade has finished.
			extrasSnapshot.forEach { ep ->
				if (ep.isStopping) {
					try { ep.player.pause() } catch (_: Exception) {}
					done++
					if (done >= total) { extrasReady = true; checkAllDone() }
				} else {
					startFadeExtra(ep, durationMs, 0f, ep.volume, onComplete = {
						done++
						if (done >= total) { extrasReady = true; checkAllDone() }
					})
				}
			}
		}

		if (!bgReady) {
			if (isBackgroundStopping) {
				try { playerBackground?.pause() } catch (_: Exception) {}
				bgReady = true
			} else {
				startFadeBackground(durationMs, 0f, currentVolumeBackground, onComplete = {
					try { playerBackground?.pause() } catch (_: Exception) {}
					bgReady = true
					checkAllDone()
				})
			}
		}

		checkAllDone()
	}

	/**
	 * Starts each paused player at volume 0 and fades it to the level saved at pause; players in a
	 * stop fade are skipped. A deferred play call runs when all fades end. Returns at once if not
	 * paused.
	 */
	fun resumeWithFade(durationMs: Int) {
		if (!isPaused) return
		isPaused = false
		fading = true

		var mainReady = playerMain == null || isMainStopping
		val totalToResume = extraPlayers.filter { !it.isStopping }
		var extrasReady = totalToResume.isEmpty()
		var bgReady = playerBackground == null || isBackgroundStopping

		val checkAllDone = {
			if (mainReady && extrasReady && bgReady) {
				fading = false
				nextAction?.invoke()
				nextAction = null
			}
		}

		if (!mainReady) {
			currentVolumeMain = 0f
			try { playerMain?.setVolume(0f); playerMain?.play() } catch (_: Exception) {}
			startFadeMain(durationMs, pausedVolumeMain, 0f, onComplete = {
				mainReady = true
				checkAllDone()
			})
			// Restauramos el temporizador de parada automática desde la posición actual
			recalcMainTimers(playerMain?.currentPosition?.toInt() ?: 0)
		}

		if (!extrasReady) {
			var done = 0
			totalToResume.forEach { ep ->
				ep.volume = 0f
				try { ep.player.setVolume(0f); ep.player.play() } catch (_: Exception) {}
				// The saved level comes from pauseWithFade or, for an extra added during the
				// pause, from playExtraWithFade; baseVolume covers a missing entry.
				val targetVol = pausedVolumeExtras[ep.player] ?: ep.baseVolume
				startFadeExtra(ep, durationMs, targetVol, 0f, onComplete = {
					done++
					if (done == totalToResume.size) { extrasReady = true; checkAllDone() }
				})
				// The auto-stop timer is rebuilt from each extra's current position; looping
				// extras get none.
				recalcExtraTimers(ep, ep.player.currentPosition.toInt())
			}
		}

		// No auto-stop timer is armed for the background.
		if (!bgReady) {
			currentVolumeBackground = 0f
			try { playerBackground?.setVolume(0f); playerBackground?.play() } catch (_: Exception) {}
			startFadeBackground(durationMs, pausedVolumeBackground, 0f, onComplete = {
				bgReady = true
				checkAllDone()
			})
		}
		checkAllDone()
	}

	/**
	 * Levels resumeWithFade fades back to, written by pauseWithFade and by playWithFade or
	 * playExtraWithFade while paused; extras are keyed by player instance.
	 */
	internal var pausedVolumeMain = 0f
	private val pausedVolumeExtras = mutableMapOf<ExoPlayer, Float>()
	internal var pausedVolumeBackground = 0f

	/**
	 * Unlike the completion checks, this also counts the background player.
	 */
	fun isAnyPlaying(): Boolean =
		(playerMain?.isPlaying == true) ||
				extraPlayers.any { try { it.player.isPlaying } catch (_: Exception) { false } } ||
				(playerBackground?.isPlaying == true)

	/**
	 * Replaces any fade running on this extra, and the replaced fade's onComplete never runs. From
	 * 0 to 0.8 over 2000 ms the level is 0.2 after 500 ms, sent to the player as 0.1 with
	 * multiplier 0.5. A duration of 0 or less sets the target and completes synchronously.
	 */
	private fun startFadeExtra(ep: ExtraPlayer, durationMs: Int, targetVolume: Float, startVolume: Float, onComplete: (() -> Unit)?) {
		ep.fadeRunnable?.let { handler.removeCallbacks(it) }
		if (durationMs <= 0) {
			try { ep.player.volume = targetVolume * masterMultiplierForeground } catch (_: Exception) {}
			ep.volume = targetVolume
			onComplete?.invoke()
			return
		}
		val startTime = System.currentTimeMillis()
		val runnable = object : Runnable {
			override fun run() {
				val elapsed = System.currentTimeMillis() - startTime
				// Clamping means a late step still lands exactly on the target and completes.
				val progress = (elapsed.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
				val currentVolume = startVolume + (targetVolume - startVolume) * progress
				try { ep.player.volume = currentVolume * masterMultiplierForeground } catch (_: Exception) {}
				ep.volume = currentVolume
				if (progress < 1f) { ep.fadeRunnable = this; handler.postDelayed(this, 16) } else {
					ep.fadeRunnable = null; onComplete?.invoke()
				}
			}
		}
		ep.fadeRunnable = runnable
		handler.post(runnable)
	}

	/**
	 * Fades every player to 0 and releases it, then runs onComplete and a deferred play call; with
	 * nothing loaded it only calls onComplete. Extras are faded directly rather than through
	 * stopSingleExtraWithFade, so they are released together in checkAllDone and this path never
	 * fires onTrackCompleted.
	 */
	fun stopWithFade(durationMs: Int = 2000, onComplete: (() -> Unit)? = null) {
		// Everything stops, so a pause ends here as in stopImmediate.
		isPaused = false
		if (playerMain == null && extraPlayers.isEmpty() && playerBackground == null) { onComplete?.invoke(); return }
		fading = true

		// With a duration of 0 or less everything stops synchronously and the deferred call runs
		// at once.
		if (durationMs <= 0) {
			stopImmediate(); fading = false; onComplete?.invoke()
			val action = nextAction; nextAction = null; action?.invoke()
			return
		}

		var mainReady = playerMain == null
		var extrasReady = extraPlayers.isEmpty()
		var bgReady = playerBackground == null

		val checkAllDone = {
			if (mainReady && extrasReady && bgReady) {
				stopAllExtrasImmediate()
				fading = false
				onComplete?.invoke()
				val action = nextAction
				nextAction = null
				action?.invoke()
			}
		}

		if (!mainReady) startFadeMain(durationMs, 0f, currentVolumeMain, onComplete = {
			try { playerMain?.stop() } catch (_: Exception) {}
			try { playerMain?.release() } catch (_: Exception) {}
			playerMain = null; currentVolumeMain = 0f
			mainReady = true; checkAllDone()
		})

		if (!extrasReady) {
			val total = extraPlayers.size; var done = 0
			extraPlayers.toList().forEach { startFadeExtra(it, durationMs, 0f, it.volume) { done++; if (done == total) { extrasReady = true; checkAllDone() } } }
		}

		if (!bgReady) startFadeBackground(durationMs, 0f, currentVolumeBackground, onComplete = {
			try { playerBackground?.stop() } catch (_: Exception) {}
			try { playerBackground?.release() } catch (_: Exception) {}
			playerBackground = null; currentVolumeBackground = 0f
			bgReady = true; checkAllDone()
		})
	}

	/**
	 * Same as stopWithFade for main and extras only; the background is not touched and isPaused
	 * keeps its value.
	 */
	fun stopForegroundWithFade(durationMs: Int = 2000, onComplete: (() -> Unit)? = null) {
		if (playerMain == null && extraPlayers.isEmpty()) { onComplete?.invoke(); return }
		fading = true

		if (durationMs <= 0) {
			stopForegroundImmediate(); fading = false; onComplete?.invoke()
			val action = nextAction; nextAction = null; action?.invoke()
			return
		}

		var mainReady = playerMain == null
		var extrasReady = extraPlayers.isEmpty()
		val checkAllDone = {
			if (mainReady && extrasReady) {
				stopAllExtrasImmediate()
				fading = false
				onComplete?.invoke()
				val action = nextAction
				nextAction = null
				action?.invoke()
			}
		}

		if (!mainReady) startFadeMain(durationMs, 0f, currentVolumeMain, onComplete = {
			try { playerMain?.stop() } catch (_: Exception) {}
			try { playerMain?.release() } catch (_: Exception) {}
			playerMain = null; currentVolumeMain = 0f
			mainReady = true; checkAllDone()
		})

		if (!extrasReady) {
			val total = extraPlayers.size; var done = 0
			extraPlayers.toList().forEach { startFadeExtra(it, durationMs, 0f, it.volume) { done++; if (done == total) { extrasReady = true; checkAllDone() } } }
		}
	}

	/**
	 * Stops and releases main and all extras at once and ends any pause; the background keeps
	 * going.
	 */
	fun stopForegroundImmediate() {
		isPaused = false
		fallbackRunnableMain?.let { handler.removeCallbacks(it) }
		fallbackRunnableMain = null

		try { if (playerMain?.isPlaying == true) playerMain?.stop() } catch (_: Exception) {}
		try { playerMain?.release() } catch (_: Exception) {}
		playerMain = null; currentVolumeMain = 0f
		isMainStopping = false

		stopAllExtrasImmediate()
	}

	// Indicadores de parada con fundido
	internal var isMainStopping = false
	/**
	 * Each flag is true while the matching stop fade runs: repeated stop calls then complete at
	 * once, and pause and resume leave that player alone.
	 */
	internal var isBackgroundStopping = false

	/**
	 * Fades the main player out, releases it and fires onTrackCompleted unless an extra still
	 * plays. With no main player or a stop fade already running, onComplete is called at once,
	 * before that fade ends. The auto-stop timer of recalcMainTimers calls this method.
	 */
	fun stopMainWithFade(durationMs: Int = 2000, onComplete: (() -> Unit)? = null) {
		if (playerMain == null || isMainStopping) { onComplete?.invoke(); return }
		if (durationMs <= 0) {
			fallbackRunnableMain?.let { handler.removeCallbacks(it) }
			fallbackRunnableMain = null
			try { playerMain?.stop() } catch (_: Exception) {}
			try { playerMain?.release() } catch (_: Exception) {}
			playerMain = null; currentVolumeMain = 0f; isMainStopping = false

			onComplete?.invoke()
			if (extraPlayers.any { try { it.player.isPlaying } catch(_:Exception){false} }) return
			onTrackCompleted?.invoke()
			return
		}
		isMainStopping = true
		startFadeMain(durationMs, 0f, currentVolumeMain, onComplete = {
			fallbackRunnableMain?.let { handler.removeCallbacks(it) }
			fallbackRunnableMain = null
			try { playerMain?.stop() } catch (_: Exception) {}
			try { playerMain?.release() } catch (_: Exception) {}
			playerMain = null; currentVolumeMain = 0f; isMainStopping = false
			onComplete?.invoke()
			if (extraPlayers.any { try { it.player.isPlaying } catch(_:Exception){false} }) return@startFadeMain
			onTrackCompleted?.invoke()
		})
	}

	/**
	 * onComplete runs once after every extra in the copy has reported; extras already stopping
	 * report at once, so the count still reaches the total.
	 */
	fun stopAllExtrasWithFade(durationMs: Int = 2000, onComplete: (() -> Unit)? = null) {
		if (extraPlayers.isEmpty()) { onComplete?.invoke(); return }
		if (durationMs <= 0) { stopAllExtrasImmediate(); onComplete?.invoke(); return }
		val total = extraPlayers.size; var done = 0
		extraPlayers.toList().forEach { stopSingleExtraWithFade(it, durationMs) { done++; if (done == total) onComplete?.invoke() } }
	}

	/**
	 * Fades one extra out from its current level, then cancels its timer, releases and removes it
	 * and checks whether the foreground has finished. An extra already gone or stopping only gets
	 * onComplete.
	 */
	internal fun stopSingleExtraWithFade(ep: ExtraPlayer, durationMs: Int = 2000, onComplete: (() -> Unit)? = null) {
		// Protección contra llamadas repetidas
		if (!extraPlayers.contains(ep) || ep.isStopping) { onComplete?.invoke(); return }

		if (durationMs <= 0) {
			ep.fallbackRunnable?.let { handler.removeCallbacks(it) }
			try { ep.player.stop() } catch (_: Exception) {}
			try { ep.player.release() } catch (_: Exception) {}
			extraPlayers.remove(ep)
			onComplete?.invoke()
			checkForegroundCompletion()
			return
		}
		ep.isStopping = true
		startFadeExtra(ep, durationMs, 0f, ep.volume, onComplete = {
			ep.fallbackRunnable?.let { handler.removeCallbacks(it) }
			try { ep.player.stop() } catch (_: Exception) {}
			try { ep.player.release() } catch (_: Exception) {}
			extraPlayers.remove(ep)
			onComplete?.invoke()
			checkForegroundCompletion()
		})
	}

	/**
	 * Fires onTrackCompleted whenever neither main nor any extra plays; nothing records an earlier
	 * call, so later calls may fire it again.
	 */
	internal fun checkForegroundCompletion() {
		val mainPlaying = try { playerMain?.isPlaying == true } catch(_:Exception){false}
		val extrasPlaying = extraPlayers.any { try { it.player.isPlaying } catch(_:Exception){false} }
		if (!mainPlaying && !extrasPlaying) { onTrackCompleted?.invoke() }
	}

	/**
	 * Releases every extra and empties the list without firing onTrackCompleted.
	 */
	fun stopAllExtrasImmediate() {
		extraPlayers.toList().forEach {
			it.fallbackRunnable?.let { r -> handler.removeCallbacks(r) }
			try { it.player.stop() } catch (_: Exception) {}
			try { it.player.release() } catch (_: Exception) {}
		}
		extraPlayers.clear()
	}

	/**
	 * Background counterpart of stopMainWithFade; it ends without any completion callback.
	 */
	fun stopBackgroundWithFade(durationMs: Int = 2000, onComplete: (() -> Unit)? = null) {
		if (playerBackground == null || isBackgroundStopping) { onComplete?.invoke(); return }
		if (durationMs <= 0) {
			fallbackRunnableBackground?.let { handler.removeCallbacks(it) }
			fallbackRunnableBackground = null
			try { playerBackground?.stop() } catch (_: Exception) {}
			try { playerBackground?.release() } catch (_: Exception) {}
			playerBackground = null; currentVolumeBackground = 0f; isBackgroundStopping = false
			onComplete?.invoke()
			return
		}
		isBackgroundStopping = true
		startFadeBackground(durationMs, 0f, currentVolumeBackground, onComplete = {
			fallbackRunnableBackground?.let { handler.removeCallbacks(it) }
			fallbackRunnableBackground = null
			try { playerBackground?.stop() } catch (_: Exception) {}
			try { playerBackground?.release() } catch (_: Exception) {}
			playerBackground = null; currentVolumeBackground = 0f; isBackgroundStopping = false
			onComplete?.invoke()
		})
	}

	/**
	 * Main counterpart of startFadeExtra, writing currentVolumeMain on each step; cancelling a
	 * running main fade also drops its onComplete.
	 */
	internal fun startFadeMain(durationMs: Int, targetVolume: Float, startVolume: Float, onComplete: (() -> Unit)?) {
		fadeRunnableMain?.let { handler.removeCallbacks(it) }
		if (durationMs <= 0) { playerMain?.volume = targetVolume * masterMultiplierForeground; currentVolumeMain = targetVolume; onComplete?.invoke(); return }
		val startTime = System.currentTimeMillis()
		val runnable = object : Runnable {
			override fun run() {
				val elapsed = System.currentTimeMillis() - startTime
				val progress = (elapsed.toFloat()/durationMs.toFloat()).coerceIn(0f, 1f)
				val currentVolume = startVolume + (targetVolume - startVolume) * progress
				playerMain?.volume = currentVolume * masterMultiplierForeground; currentVolumeMain = currentVolume
				if (progress < 1f) { fadeRunnableMain = this; handler.postDelayed(this, 16) } else { fadeRunnableMain = null; onComplete?.invoke() }
			}
		}
		fadeRunnableMain = runnable; handler.post(runnable)
	}

	/**
	 * Background counterpart, scaled by the background multiplier.
	 */
	internal fun startFadeBackground(durationMs: Int, targetVolume: Float, startVolume: Float, onComplete: (() -> Unit)?) {
		fadeRunnableBackground?.let { handler.removeCallbacks(it) }
		if (durationMs <= 0) { playerBackground?.volume = targetVolume * masterMultiplierBackground; currentVolumeBackground = targetVolume; onComplete?.invoke(); return }
		val startTime = System.currentTimeMillis()
		val runnable = object : Runnable {
			override fun run() {
				val elapsed = System.currentTimeMillis() - startTime
				val progress = (elapsed.toFloat()/durationMs.toFloat()).coerceIn(0f, 1f)
				val currentVolume = startVolume + (targetVolume - startVolume) * progress
				playerBackground?.volume = currentVolume * masterMultiplierBackground; currentVolumeBackground = currentVolume
				if (progress < 1f) { fadeRunnableBackground = this; handler.postDelayed(this, 16) } else { fadeRunnableBackground = null; onComplete?.invoke() }
			}
		}
		fadeRunnableBackground = runnable; handler.post(runnable)
	}

	/**
	 * Stops and releases only the main player and ends any pause; extras and background go on and
	 * no completion callback fires.
	 */
	fun stopMainImmediate() {
		isPaused = false
		fallbackRunnableMain?.let { handler.removeCallbacks(it) }
		fallbackRunnableMain = null
		try { if (playerMain?.isPlaying == true) playerMain?.stop() } catch (_: Exception) {}
		try { playerMain?.release() } catch (_: Exception) {}
		playerMain = null; currentVolumeMain = 0f
	}

	/**
	 * Stops and releases main, extras and background at once and ends any pause, without
	 * callbacks; a player is stopped only if playing but released in every case.
	 */
	fun stopImmediate() {
		isPaused = false
		fallbackRunnableMain?.let { handler.removeCallbacks(it) }
		fallbackRunnableBackground?.let { handler.removeCallbacks(it) }
		fallbackRunnableMain = null; fallbackRunnableBackground = null
		try { if (playerMain?.isPlaying == true) playerMain?.stop() } catch (_: Exception) {}
		try { playerMain?.release() } catch (_: Exception) {}
		playerMain = null; currentVolumeMain = 0f
		stopAllExtrasImmediate()
		try { if (playerBackground?.isPlaying == true) playerBackground?.stop() } catch (_: Exception) {}
		try { playerBackground?.release() } catch (_: Exception) {}
		playerBackground = null; currentVolumeBackground = 0f
	}

	/**
	 * Releases only the background; unlike the other immediate stops it leaves isPaused as it is.
	 */
	fun stopBackgroundImmediate() {
		fallbackRunnableBackground?.let { handler.removeCallbacks(it) }
		fallbackRunnableBackground = null
		try { if (playerBackground?.isPlaying == true) playerBackground?.stop() } catch (_: Exception) {}
		try { playerBackground?.release() } catch (_: Exception) {}
		playerBackground = null; currentVolumeBackground = 0f; isBackgroundStopping = false
	}

	/**
	 * Replaces the background track, deferred like playWithFade while a group fade runs. Its
	 * onCompletion does nothing, so the background ending never reaches the completion logic.
	 * While paused, onReady leaves it stopped and silent, and resumeWithFade starts it and fades
	 * to the level saved at the last pause.
	 */
	fun playBackgroundWithFade(
		context: Context,
		path: String,
		loop: Boolean = false,
		fadeInMs: Int = 2000,
		fadeOutMs: Int = 2000,
		volume: Int = 100,
		trimStartMs: Int = 0,
		trimEndMs: Int = 0
	) {
		safeExecute {
			bgTrimEndMs = trimEndMs
			bgFadeOutMs = fadeOutMs
			isBgLoop = loop
			baseVolumeBackground = volume / 100f

			// As for the main player, a running background stop fade is dropped with its player.
			fadeRunnableBackground?.let { handler.removeCallbacks(it) }
			isBackgroundStopping = false
			try {
				if (playerBackground != null) playerBackground!!.stop()
				playerBackground?.release()
			} catch (_: Exception) {}

			playerBackground = createPlayer(context, path, loop, trimStartMs, trimEndMs,
				onReady = { ready ->
					if (!isPaused) {
						fallbackRunnableBackground?.let { handler.removeCallbacks(it) }
						fallbackRunnableBackground = null

						ready.play()
						startFadeBackground(fadeInMs, baseVolumeBackground, 0f, null)
					}
				},
				onCompletion = {}
			)
		}
	}

	/**
	 * Adds one extra track without safeExecute, so it runs even during a group fade. The entry is
	 * built around a placeholder player and listed before createPlayer so the onReady closure can
	 * refer to it; the placeholder is then released and replaced by the real player. The fade-out
	 * is fixed at 2000 ms, delayMs is only stored for seekGroup, and exceptions are printed, not
	 * thrown.
	 */
	fun playExtraWithFade(
		context: Context,
		path: String,
		loop: Boolean = false,
		fadeInMs: Int = 2000,
		volume: Int = 100,
		trimStartMs: Int = 0,
		trimEndMs: Int = 0,
		delayMs: Long = 0
	) {
		try {
			val dummy = ExoPlayer.Builder(context).build()
			val targetVolume = volume / 100f
			val epDummy = ExtraPlayer(dummy, 0f, trimEndMs, trimStartMs, delayMs, 2000, loop, targetVolume)
			extraPlayers.add(epDummy)

			val realPlayer = createPlayer(context, path, loop, trimStartMs, trimEndMs,
				onReady = { ready ->
					if (!loop) recalcExtraTimers(epDummy, ready.currentPosition.toInt())
				},
				onCompletion = { handleTrackCompletion(it) }
			)
			epDummy.player.release()
			epDummy.player = realPlayer

			// play() is called while the player is still preparing, so part of the wall-clock
			// fade-in may pass before sound starts.
			if (!isPaused) {
				realPlayer.play()
				startFadeExtra(epDummy, fadeInMs, targetVolume, 0f, null)
				return
			}
			// Durante la pausa guardamos el volumen objetivo para la reanudación
			epDummy.volume = 0f
			try { realPlayer.setVolume(0f) } catch (_: Exception) {}
			pausedVolumeExtras[realPlayer] = targetVolume
		} catch (e: Exception) { e.printStackTrace() }
	}
}
