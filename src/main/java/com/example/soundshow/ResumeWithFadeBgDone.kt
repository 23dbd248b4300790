/*
 * Marks the background part of a resume fade as done, then reruns the shared completion check.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

    internal class ResumeWithFadeBgDone(private val bgDone: Ref.BooleanRef, private val checkCompletion: () -> Unit) : () -> Unit {
        override fun invoke() {
            bgDone.element = true
            checkCompletion()
        }
    }
