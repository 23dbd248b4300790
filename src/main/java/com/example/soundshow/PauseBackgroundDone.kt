/*
 * Marks the background part of a pause as done, then runs the shared completion check.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

internal class PauseBackgroundDone(private val bgDone: Ref.BooleanRef, private val checkCompletion: () -> Unit) : () -> Unit {
    override fun invoke() { bgDone.element = true; checkCompletion() }
}
