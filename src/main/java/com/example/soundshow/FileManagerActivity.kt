/*
 * Lists the sound files returned by FileListManager in a vertical RecyclerView and lets each row
 * either be played or be deleted. A back button closes the screen. The list is read once per
 * onCreate, so after a successful delete the activity is recreated to rebuild it.
 */
package com.example.soundshow

import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FileManagerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_manager)

        val recyclerView = findViewById<RecyclerView>(R.id.listaArchivos)
        val btnBack = findViewById<Button>(R.id.btnVolver)

        val archivos = FileListManager.getSoundFiles(this)
        val adapter = FileListAdapter(
            archivos,
            onPlay = { archivo ->
                AudioEngine.stopWithFade(1000) {
                    // Playback is started from the block passed to stopWithFade(1000), not
                    // directly, so starting the new file is tied to that stop call.
                    AudioEngine.playWithFade(this, archivo.absolutePath, false)
                }
            },
            onDelete = { archivo ->
                // Borra el archivo
                val borrado = FileListManager.deleteFile(archivo)
                if (borrado) {
                    Toast.makeText(this, "Archivo eliminado", Toast.LENGTH_SHORT).show()
                    // recreate() runs onCreate again, which re-reads getSoundFiles and builds a
                    // new adapter. The adapter here is never updated in place.
                    recreate() // Refresca la lista
                } else {
                    Toast.makeText(this, "No se pudo eliminar", Toast.LENGTH_SHORT).show()
                }
            }
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        btnBack.setOnClickListener { finish() }
    }
}
