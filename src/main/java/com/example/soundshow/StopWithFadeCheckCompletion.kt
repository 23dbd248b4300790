/*
 * When main, extras and background have all finished fading, this stops everything at once, clears
 * fading and calls onComplete. Then it takes the queued nextAction and runs it.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

    internal class StopWithFadeCheckCompletion(private val mainDone: Ref.BooleanRef, private val extrasDone: Ref.BooleanRef, private val bgDone: Ref.BooleanRef, private val onComplete: (() -> Unit)?) : () -> Unit {
        override fun invoke() {
            if (mainDone.element && extrasDone.element && bgDone.element) {
                AudioEngine.stopImmediate()
                AudioEngine.fading = false
                onComplete?.invoke()
                val next = AudioEngine.nextAction
                // Clearing nextAction before running it means each queued action runs at most
                // once.
                AudioEngine.nextAction = null
                next?.invoke()
            }
        }
    }
