/*
 * Marks the main part of a foreground stop as done and reruns the shared completion check.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

    internal class StopForegroundWithFadeMainDone(private val mainDone: Ref.BooleanRef, private val checkCompletion: () -> Unit) : () -> Unit {
        override fun invoke() {
            mainDone.element = true
            checkCompletion()
        }
    }
