/*
 * Builds a map from each menu button id to the activity it opens and wires every entry in one
 * loop. Adding a screen therefore means one map entry plus a button with that id in
 * activity_settings.
 */
package com.example.soundshow

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/**
 * Settings menu: one button for each settings screen.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val screens = mapOf(
            R.id.btnGestionShows to ShowListActivity::class.java,
            R.id.btnArchivos to FileManagerActivity::class.java,
            R.id.btnConfigPlayStop to ConfigPlayStopActivity::class.java,
            R.id.btnVoiceVolumeControl to ConfigVoiceVolumeActivity::class.java,
            R.id.btnDestello to FlashlightSettingsActivity::class.java,
            R.id.btnLicenciaInfo to LicenseInfoActivity::class.java,
            R.id.btnBackupRestore to BackupRestoreActivity::class.java,
            R.id.btnTamanoBoton to ButtonSizeActivity::class.java
        )
        // Every id in the map must resolve to a Button in the layout, or setOnClickListener fails
        // while the screen is being created.
        screens.forEach { (id, screen) ->
            findViewById<Button>(id).setOnClickListener { startActivity(Intent(this, screen)) }
        }

        findViewById<Button>(R.id.btnVolver).setOnClickListener { finish() }
    }
}
