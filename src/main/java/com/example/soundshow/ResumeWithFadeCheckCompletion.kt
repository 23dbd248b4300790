/*
 * Clears the engine's fading flag only once the main, extras and background flags are all true.
 * Because it runs after each flag is set, the last part to finish is the one that clears it.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

    internal class ResumeWithFadeCheckCompletion(private val mainDone: Ref.BooleanRef, private val extrasDone: Ref.BooleanRef, private val bgDone: Ref.BooleanRef) : () -> Unit {
        override fun invoke() {
            if (mainDone.element && extrasDone.element && bgDone.element) {
                AudioEngine.fading = false
            }
        }
    }
