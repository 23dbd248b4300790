/*
 * Counts extras down as each reports done; when the count reaches zero it sets extrasDone and runs
 * the completion check.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

internal class PauseExtrasDone(
    private val extrasRemaining: Ref.IntRef,
    private val extrasDone: Ref.BooleanRef,
    private val checkCompletion: () -> Unit
) : () -> Unit {
    override fun invoke() {
        extrasRemaining.element -= 1
        // With 3 extras, the third call takes the count from 1 to 0. Using <= also finishes when
        // the count started at zero.
        if (extrasRemaining.element <= 0) {
            extrasDone.element = true
            checkCompletion()
        }
    }
}
