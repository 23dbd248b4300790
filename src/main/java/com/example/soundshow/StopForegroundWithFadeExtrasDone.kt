/*
 * Called as each extra's fade ends; it lowers the shared count by one. At zero or below it sets
 * extrasDone and runs the completion check, for example on the second of two calls.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

    internal class StopForegroundWithFadeExtrasDone(private val extrasRemaining: Ref.IntRef, private val extrasDone: Ref.BooleanRef, private val checkCompletion: () -> Unit) : () -> Unit {
        override fun invoke() {
            extrasRemaining.element -= 1
            if (extrasRemaining.element <= 0) {
                extrasDone.element = true
                checkCompletion()
            }
        }
    }
