/*
 * Edits two appearance values with sliders whose progress is an offset from each minimum. On open,
 * progress is the stored value minus MIN, and a move to progress p stores MIN + p. After each
 * store, actualizarVistaPrevia reads both values back from AppearancePrefs, so the labels and
 * preview row show what was saved, not the raw slider position.
 */
package com.example.soundshow

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Button size screen: height and text size of the sound buttons, saved in AppearancePrefs as the
 * sliders move, with a preview row drawn as the main screen draws its rows.
 */
class ButtonSizeActivity : AppCompatActivity() {

    private lateinit var txtBtnHeightLabel: TextView
    private lateinit var txtTextSizeLabel: TextView
    private lateinit var previewButton: View
    private lateinit var previewNumber: TextView
    private lateinit var previewName: TextView
    private lateinit var previewPhrase: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_button_size)

        txtBtnHeightLabel = findViewById(R.id.txtBtnHeightLabel)
        txtTextSizeLabel = findViewById(R.id.txtTextSizeLabel)
        previewButton = findViewById(R.id.previewButton)
        previewNumber = findViewById(R.id.previewNumber)
        previewName = findViewById(R.id.previewName)
        previewPhrase = findViewById(R.id.previewPhrase)

        // Slider progress 0 stands for each range's minimum.
        val seekBtnHeight = findViewById<SeekBar>(R.id.seekBtnHeight)
        // With max = MAX − MIN, the bar's range 0..max maps one to one onto MIN..MAX. SeekBar
        // clamps progress into 0..max, so this screen cannot store a value outside the range.
        seekBtnHeight.max = AppearancePrefs.BTN_HEIGHT_MAX - AppearancePrefs.BTN_HEIGHT_MIN
        seekBtnHeight.progress = AppearancePrefs.getButtonHeightDp(this) - AppearancePrefs.BTN_HEIGHT_MIN

        val seekTextSize = findViewById<SeekBar>(R.id.seekTextSize)
        seekTextSize.max = AppearancePrefs.TEXT_SIZE_MAX - AppearancePrefs.TEXT_SIZE_MIN
        seekTextSize.progress = AppearancePrefs.getTextSizeSp(this) - AppearancePrefs.TEXT_SIZE_MIN

        // Draws the labels and preview once for the stored values before any slider moves.
        actualizarVistaPrevia()

        // The listeners are attached only after the initial progress is set, so opening the screen
        // fires no change and does not rewrite the stored values.
        seekBtnHeight.setOnSeekBarChangeListener(SimpleSeekBarListener { p ->
            AppearancePrefs.setButtonHeightDp(this, AppearancePrefs.BTN_HEIGHT_MIN + p)
            actualizarVistaPrevia()
        })
        seekTextSize.setOnSeekBarChangeListener(SimpleSeekBarListener { p ->
            AppearancePrefs.setTextSizeSp(this, AppearancePrefs.TEXT_SIZE_MIN + p)
            actualizarVistaPrevia()
        })

        findViewById<Button>(R.id.btnVolverTamano).setOnClickListener { finish() }
    }

    /** Same sizes as SoundButtonAdapter gives its rows. */
    private fun actualizarVistaPrevia() {
        val heightDp = AppearancePrefs.getButtonHeightDp(this)
        val textSp = AppearancePrefs.getTextSizeSp(this)
        txtBtnHeightLabel.text = "Altura del botón: $heightDp dp"
        txtTextSizeLabel.text = "Tamaño del texto: $textSp sp"

        val lp = previewButton.layoutParams
        // Converts dp to pixels with the screen density. toInt truncates, so 100 dp at density
        // 2.625 gives 262 px.
        lp.height = (heightDp * resources.displayMetrics.density).toInt()
        previewButton.layoutParams = lp
        // The number is one sp smaller and the phrase three sp smaller, but never under 9 sp. With
        // 12 sp text the phrase gets 9, and with 10 sp it is held at 9.
        previewNumber.textSize = textSp - 1f
        previewName.textSize = textSp.toFloat()
        previewPhrase.textSize = (textSp - 3f).coerceAtLeast(9f)
    }
}
