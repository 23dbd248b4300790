/*
 * Shows and edits the flashlight settings held in FlashlightPrefs. The stored values are loaded
 * into the switch and slider before any listeners are attached. Every later change is written back
 * immediately, so no save step is needed on exit. The duration controls are visible only while the
 * flashlight is enabled.
 */
package com.example.soundshow

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial

class FlashlightSettingsActivity : AppCompatActivity() {

    private lateinit var switchFlashlight: SwitchMaterial
    private lateinit var layoutDuration: LinearLayout
    private lateinit var seekBarDuration: SeekBar
    private lateinit var txtDurationValue: TextView
    private lateinit var btnVolver: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flashlight_settings)

        switchFlashlight = findViewById(R.id.switchFlashlight)
        layoutDuration = findViewById(R.id.layoutDuration)
        seekBarDuration = findViewById(R.id.seekBarDuration)
        txtDurationValue = findViewById(R.id.txtDurationValue)
        btnVolver = findViewById(R.id.btnVolver)

        val isEnabled = FlashlightPrefs.isFlashlightEnabled(this)
        val currentDuration = FlashlightPrefs.getFlashTimeout(this)

        // Estado inicial UI
        switchFlashlight.isChecked = isEnabled
        layoutDuration.visibility = if (isEnabled) View.VISIBLE else View.GONE

        // SeekBar va de 50ms a 500ms → 0 a 18 pasos de 25ms
        seekBarDuration.max = 18
        // This converts milliseconds to a slider step. For example, 175 gives (175 − 50) / 25 = 5,
        // values below 50 clamp to 0, and 60 truncates to 0.
        val initialProgress = ((currentDuration - 50) / 25).coerceAtLeast(0)
        seekBarDuration.progress = initialProgress
        // The label shows the stored value, not the rounded slider value. For example, 60 stays
        // "60ms" until the slider moves, because the progress was set before the listener existed.
        txtDurationValue.text = "${currentDuration}ms"

        // Activar/desactivar linterna
        switchFlashlight.setOnCheckedChangeListener { _, isChecked ->
            FlashlightPrefs.setFlashlightEnabled(this, isChecked)
            // Hiding the duration layout does not reset the stored duration.
            layoutDuration.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        // Cambiar duración
        seekBarDuration.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // This is the inverse of the initial mapping. For example, step 5 gives 50 + 5 ×
                // 25 = 175 ms.
                val ms = 50 + (progress * 25)
                txtDurationValue.text = "${ms}ms"
                // Only user drags are saved, so programmatic progress changes never write
                // preferences.
                if (fromUser) FlashlightPrefs.setFlashTimeout(this@FlashlightSettingsActivity, ms)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        btnVolver.setOnClickListener {
            // Closing needs no save, because each change was already persisted.
            finish()
        }
    }
}
