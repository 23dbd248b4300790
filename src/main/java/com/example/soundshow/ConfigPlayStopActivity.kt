/*
 * Edits the voice phrases of the PLAY_SHOW, STOP and UNDO commands. It loads the three configs
 * once when created, fills the fields from them, and on save writes each config back with only its
 * phrase replaced before closing. Because these ids are global in ConfigManager, the selected
 * show's id does not separate their phrases between shows.
 */
package com.example.soundshow

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ConfigPlayStopActivity : AppCompatActivity() {

    private lateinit var editFrasePlayShow: EditText
    private lateinit var editFraseStop: EditText
    private lateinit var editFraseUndo: EditText
    private lateinit var showId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config_play_stop)

        // --- Inicializar vistas ---
        editFrasePlayShow = findViewById(R.id.editFrasePlayShow)
        editFraseStop = findViewById(R.id.editFraseStop)
        editFraseUndo = findViewById(R.id.editFraseUndo)

        // --- Obtener el show seleccionado ---
        showId = ShowManager.getSelectedShow(this).id

        // --- Cargar configuraciones guardadas ---
        val playConfig = ConfigManager.loadButtonConfig(this, showId, "PLAY_SHOW")
        val stopConfig = ConfigManager.loadButtonConfig(this, showId, "STOP")
        val undoConfig = ConfigManager.loadButtonConfig(this, showId, "UNDO")

        editFrasePlayShow.setText(playConfig.phrase)
        editFraseStop.setText(stopConfig.phrase)
        editFraseUndo.setText(undoConfig.phrase)

        // --- Botón Guardar ---
        findViewById<Button>(R.id.btnGuardar).setOnClickListener {
            // The configs captured at creation are reused, so any other field changed elsewhere
            // while this screen is open is overwritten on save.
            guardarConfiguraciones(playConfig, stopConfig, undoConfig)
        }

        // --- Botón Volver ---
        findViewById<Button>(R.id.btnVolver).setOnClickListener {
            // Leaves without saving; edited text is discarded.
            finish()
        }
    }

    private fun guardarConfiguraciones(
        playConfig: ButtonConfig,
        stopConfig: ButtonConfig,
        undoConfig: ButtonConfig
    ) {
        // Text is trimmed and lowercased with the default locale only; accents are kept and no
        // duplicate check runs here, so clashes are only caught by validateAndCleanVoicePhrases.
        val fraseNuevaPlay = editFrasePlayShow.text.toString().trim().lowercase()
        val fraseNuevaStop = editFraseStop.text.toString().trim().lowercase()
        val fraseNuevaUndo = editFraseUndo.text.toString().trim().lowercase()

        // Aplicar las nuevas frases a las configuraciones existentes (conservando archivos)
        val playConfigNew = playConfig.copy(phrase = fraseNuevaPlay)
        val stopConfigNew = stopConfig.copy(phrase = fraseNuevaStop)
        val undoConfigNew = undoConfig.copy(phrase = fraseNuevaUndo)

        // Guardar configuraciones
        ConfigManager.saveButtonConfig(this, showId, "PLAY_SHOW", playConfigNew)
        ConfigManager.saveButtonConfig(this, showId, "STOP", stopConfigNew)
        ConfigManager.saveButtonConfig(this, showId, "UNDO", undoConfigNew)

        Toast.makeText(this, "Configuración guardada", Toast.LENGTH_SHORT).show()
        // Closes right after saving.
        finish()
    }
}
