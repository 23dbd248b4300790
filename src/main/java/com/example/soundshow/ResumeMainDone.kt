/*
 * Marks the main part of a resume as done, then runs the shared completion check.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

internal class ResumeMainDone(
    private val mainDone: Ref.BooleanRef,
    private val checkCompletion: () -> Unit
) : () -> Unit {
    override fun invoke() {
        mainDone.element = true
        checkCompletion()
    }
}
