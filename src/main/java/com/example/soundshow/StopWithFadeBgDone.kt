/*
 * Marks the background part of a full stop as done and reruns the shared completion check.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

    internal class StopWithFadeBgDone(private val bgDone: Ref.BooleanRef, private val checkCompletion: () -> Unit) : () -> Unit {
        override fun invoke() {
            bgDone.element = true
            checkCompletion()
        }
    }
