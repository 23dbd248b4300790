/*
 * Edits the spoken phrases for the volume-up and volume-down buttons, plus the voice recognition
 * confidence threshold. onCreate loads both ButtonConfig entries through ConfigManager and reads
 * the threshold from the "app_prefs" SharedPreferences. It then keeps the seek bar and its
 * description text in step. Saving writes the phrases back through ConfigManager and the threshold
 * back to the same preference key, then closes the screen.
 */
package com.example.soundshow

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ConfigVoiceVolumeActivity : AppCompatActivity() {

    private lateinit var editFraseVolUp: EditText
    private lateinit var editFraseVolDown: EditText
    private lateinit var txtSensibilidadValor: TextView
    private lateinit var seekSensibilidad: SeekBar
    private lateinit var txtSensibilidadDescripcion: TextView

    private lateinit var showId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config_voice_volume)

        editFraseVolUp = findViewById(R.id.editFraseVolUp)
        editFraseVolDown = findViewById(R.id.editFraseVolDown)
        txtSensibilidadValor = findViewById(R.id.txtSensibilidadValor)
        seekSensibilidad = findViewById(R.id.seekSensibilidad)
        txtSensibilidadDescripcion = findViewById(R.id.txtSensibilidadDescripcion)

        val selectedShow = ShowManager.getSelectedShow(this)
        showId = selectedShow.id

        // Both configs are loaded with a null show, the same scope that FileListAdapter uses for
        // files that belong to no show.
        val configUp = ConfigManager.loadButtonConfig(this, null, "VOL_UP")
        val configDown = ConfigManager.loadButtonConfig(this, null, "VOL_DOWN")

        editFraseVolUp.setText(configUp.phrase)
        editFraseVolDown.setText(configDown.phrase)

        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // El progreso del SeekBar es el umbral desplazado en 50
        val currentThreshold = prefs.getInt("vosk_confidence_threshold", 80)
        // With the default threshold of 80 the bar starts at progress 30. Progress 0 stands for a
        // threshold of 50.
        seekSensibilidad.progress = currentThreshold - 50

        // Setting progress before the listener is attached fires no callback, so the description
        // must be filled in by hand here.
        actualizarDescripcion(currentThreshold)

        seekSensibilidad.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val actualValor = progress + 50
                actualizarDescripcion(actualValor)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<Button>(R.id.btnGuardar).setOnClickListener {
            // The configs loaded in onCreate are captured here, so saving copies them and replaces
            // only the phrase. Any other field keeps the value it had when the screen opened.
            guardarConfiguraciones(configUp, configDown)
        }

        findViewById<Button>(R.id.btnVolver).setOnClickListener {
            finish()
        }
    }

    /**
     * The bands are: below 70 is high sensitivity, 70 to 85 inclusive is balanced, and 86 or more
     * is strict. For example, the default of 80 reads as balanced.
     */
    private fun actualizarDescripcion(percent: Int) {
        txtSensibilidadValor.text = "Sensibilidad actual: $percent%"
        txtSensibilidadDescripcion.text = when {
            percent < 70 -> "Sensibilidad alta (Fácil de activar, mayor riesgo de activación accidental con ruidos)"
            percent in 70..85 -> "Sensibilidad equilibrada (Recomendado para la mayoría de entornos)"
            else -> "Sensibilidad estricta (Requiere vocalización muy clara, ideal para entornos ruidosos)"
        }
    }

    private fun guardarConfiguraciones(configUp: ButtonConfig, configDown: ButtonConfig) {
        // Phrases are trimmed and lowercased before storage, so "  Subir Volumen " is saved as
        // "subir volumen".
        val fraseUp = editFraseVolUp.text.toString().trim().lowercase()
        val fraseDown = editFraseVolDown.text.toString().trim().lowercase()

        val newConfigUp = configUp.copy(phrase = fraseUp)
        val newConfigDown = configDown.copy(phrase = fraseDown)

        ConfigManager.saveButtonConfig(this, null, "VOL_UP", newConfigUp)
        ConfigManager.saveButtonConfig(this, null, "VOL_DOWN", newConfigDown)

        // This reverses the offset from onCreate, so progress 30 is stored as 80 under the key
        // read at startup. apply() writes in the background.
        val actualValor = seekSensibilidad.progress + 50
        getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putInt("vosk_confidence_threshold", actualValor).apply()

        Toast.makeText(this, "Configuración de voz guardada", Toast.LENGTH_SHORT).show()
        finish()
    }
}
