/*
 * Screen that lists the stored shows, marks the active one and lets the user create, activate or
 * delete shows through ShowManager. Every change goes through ShowManager and is followed by
 * refrescarLista. That method reads the shows and the active show again and replaces the whole
 * adapter, so the screen keeps no copy of the list in its own fields. The active show comes from
 * ShowManager.getSelectedShow, which seeds a default show when nothing is stored yet.
 */
package com.example.soundshow

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ShowListActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var txtShowActivo: TextView
    private lateinit var btnCrear: Button
    private lateinit var btnVolver: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_list)

        recycler = findViewById(R.id.recyclerShows)
        txtShowActivo = findViewById(R.id.txtShowActivo)
        btnCrear = findViewById(R.id.btnCrearShow)
        btnVolver = findViewById(R.id.btnVolver)

        recycler.layoutManager = LinearLayoutManager(this)

        btnCrear.setOnClickListener {
            mostrarDialogoCrearShow()
        }

        btnVolver.setOnClickListener {
            finish()
        }

        // Fills the list for the first display; onResume refreshes again right after, so on launch
        // the list is built twice.
        refrescarLista()
    }

    override fun onResume() {
        super.onResume()
        // Picks up changes stored through ShowManager while this screen was in the background.
        refrescarLista()
    }

    /**
     * Recarga la lista de shows y muestra notificaciones si hay frases eliminadas
     */
    private fun refrescarLista() {
        val shows = ShowManager.getShows(this)
        val selected = ShowManager.getSelectedShow(this)

        txtShowActivo.text = "Show activo: ${selected.name}"

        // A fresh adapter is set each time because ShowListAdapter holds the list and the selected
        // id fixed from its construction.
        recycler.adapter = ShowListAdapter(
            shows,
            selectedId = selected.id,
            onSelect = { show ->
                // Seleccionar el show y obtener las frases eliminadas
                val frasesEliminadas = ShowManager.selectShow(this, show.id)
                refrescarLista()

                // Mostrar notificación si se eliminaron frases
                if (frasesEliminadas.isNotEmpty()) {
                    // Only shown when selectShow removed phrases. The list was already redrawn
                    // above, so the new active show is visible behind the dialog. Two removed
                    // phrases, for example, appear one per line after the intro text.
                    AlertDialog.Builder(this)
                        .setTitle("Frases repetidas eliminadas")
                        .setMessage(
                            "Para evitar conflictos, se han borrado las siguientes frases repetidas:\n\n" +
                                    frasesEliminadas.joinToString("\n")
                        )
                        .setPositiveButton("Entendido", null)
                        .show()
                }
            },
            onDelete = { show ->
                confirmarBorrado(show.id, show.name)
            }
        )
    }

    private fun mostrarDialogoCrearShow() {
        val input = EditText(this).apply {
            hint = "Nombre del show"
        }

        AlertDialog.Builder(this)
            .setTitle("Crear nuevo show")
            .setView(input)
            .setPositiveButton("Crear") { _, _ ->
                val nombre = input.text.toString().trim()
                // A name that is empty after trim, such as three spaces, is dropped silently and
                // nothing is stored.
                if (nombre.isNotEmpty()) {
                    // createShow also makes the new show the active one, so after the refresh it
                    // appears marked ACTIVO.
                    ShowManager.createShow(this, nombre)
                    refrescarLista()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun confirmarBorrado(showId: String, nombre: String) {
        AlertDialog.Builder(this)
            .setTitle("Eliminar show")
            .setMessage("¿Seguro que quieres eliminar el show \"$nombre\"?")
            .setPositiveButton("Eliminar") { _, _ ->
                ShowManager.deleteShow(this, showId)
                // Redraws whatever deleteShow returns; deleteShow refuses to remove the last
                // remaining show, and the adapter already disables delete on the active show.
                refrescarLista()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
