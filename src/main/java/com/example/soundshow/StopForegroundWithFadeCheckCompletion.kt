/*
 * Once both the main and extras flags are done, this stops the foreground at once, clears fading
 * and calls onComplete. Then it runs any queued nextAction.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

    internal class StopForegroundWithFadeCheckCompletion(private val mainDone: Ref.BooleanRef, private val extrasDone: Ref.BooleanRef, private val onComplete: (() -> Unit)?) : () -> Unit {
        override fun invoke() {
            if (mainDone.element && extrasDone.element) {
                AudioEngine.stopForegroundImmediate()
                AudioEngine.fading = false
                onComplete?.invoke()
                val next = AudioEngine.nextAction
                // nextAction is cleared before it runs, so it runs only once, and an action that
                // queues a new one keeps it.
                AudioEngine.nextAction = null
                next?.invoke()
            }
        }
    }
