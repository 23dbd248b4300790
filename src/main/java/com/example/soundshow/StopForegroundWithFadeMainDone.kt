package com.example.soundshow

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

    internal class StopForegroundWithFadeMainDone(private val mainDone: Ref.BooleanRef, private val checkCompletion: () -> Unit) : Lambda<Unit>(0), () -> Unit {
        override fun invoke() {
            // Record the main fade as done; completion also waits for the extras.
            mainDone.element = true
            checkCompletion()
        }
    }
