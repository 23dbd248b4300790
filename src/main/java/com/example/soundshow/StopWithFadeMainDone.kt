package com.example.soundshow

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

    internal class StopWithFadeMainDone(private val mainDone: Ref.BooleanRef, private val checkCompletion: () -> Unit) : Lambda<Unit>(0), () -> Unit {
        override fun invoke() {
            // Record the main fade as done, then run the shared check.
            mainDone.element = true
            checkCompletion()
        }
    }
