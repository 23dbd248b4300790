package com.example.soundshow

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

    internal class ResumeWithFadeBgDone(private val bgDone: Ref.BooleanRef, private val checkCompletion: () -> Unit) : Lambda<Unit>(0), () -> Unit {
        override fun invoke() {
            // Record the background fade as finished, then let the shared check decide.
            bgDone.element = true
            checkCompletion()
        }
    }
