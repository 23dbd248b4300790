/*
 * Marks the main part of a pause as done, then runs the shared completion check.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

internal class PauseMainDone(private val mainDone: Ref.BooleanRef, private val checkCompletion: () -> Unit) : () -> Unit {
    override fun invoke() { mainDone.element = true; checkCompletion() }
}
