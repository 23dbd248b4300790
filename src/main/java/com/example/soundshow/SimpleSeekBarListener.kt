/*
 * Turns SeekBar.OnSeekBarChangeListener into a single lambda that gets every progress value,
 * whether it came from the user or from code. Touch start and stop events are ignored.
 */
package com.example.soundshow

import android.widget.SeekBar

class SimpleSeekBarListener(private val onChanged: (Int) -> Unit) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        onChanged(progress)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
