/*
 * Binds each show to an item_show row and forwards select and delete taps to the callbacks given
 * by the caller. The row whose id equals selectedId shows ACTIVO and has both of its buttons
 * disabled. The list and selectedId are fixed per instance, so a change of selection needs a new
 * adapter.
 */
package com.example.soundshow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ShowListAdapter(
    private val shows: List<ShowManager.Show>,
    private val selectedId: String,
    private val onSelect: (ShowManager.Show) -> Unit,
    private val onDelete: (ShowManager.Show) -> Unit
) : RecyclerView.Adapter<ShowListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_show, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int = shows.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(shows[position])
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val txtNombre: TextView = v.findViewById(R.id.txtNombreShow)
        private val txtEstado: TextView = v.findViewById(R.id.txtEstado)
        private val btnSeleccionar: Button = v.findViewById(R.id.btnSeleccionar)
        private val btnBorrar: Button = v.findViewById(R.id.btnBorrar)

        fun bind(show: ShowManager.Show) {
            txtNombre.text = show.name
            // The label and both enabled flags are set on every bind, in both directions, because
            // recycled holders keep the state of the row they showed before.
            val esSeleccionado = (show.id == selectedId)
            txtEstado.text = if (esSeleccionado) "ACTIVO" else ""
            btnSeleccionar.isEnabled = !esSeleccionado
            btnSeleccionar.setOnClickListener { onSelect(show) }

            btnBorrar.isEnabled = !esSeleccionado
            btnBorrar.setOnClickListener { onDelete(show) }
        }
    }
}
