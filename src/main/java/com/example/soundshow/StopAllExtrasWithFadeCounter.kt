/*
 * Shared countdown for extras that are fading out: each call lowers remaining by one. onComplete
 * fires once the count is zero or less, for example on the third call when it started at 3.
 */
package com.example.soundshow

import kotlin.jvm.internal.Ref

    internal class StopAllExtrasWithFadeCounter(private val remaining: Ref.IntRef, private val onComplete: (() -> Unit)?) : () -> Unit {
        override fun invoke() {
            remaining.element -= 1
            if (remaining.element <= 0) onComplete?.invoke()
        }
    }
