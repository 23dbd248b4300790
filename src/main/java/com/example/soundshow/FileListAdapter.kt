/*
 * A RecyclerView adapter that lists sound files with their name, size, modification time and, when
 * one exists, their show and button mapping from FileMapManager. Play simply forwards to the
 * onPlay callback. Delete asks for confirmation, then clears the ConfigManager entries and the
 * FileMapManager mapping tied to the file before calling onDelete. Removing the file itself is
 * left to that callback.
 */
package com.example.soundshow

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileListAdapter(
    private val archivos: List<File>,
    private val onPlay: (File) -> Unit,
    private val onDelete: (File) -> Unit
) : RecyclerView.Adapter<FileListAdapter.FileViewHolder>() {

    /**
     * The holder looks up the row's four views once, so later binds reuse them.
     */
    class FileViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val txtNombre: TextView = v.findViewById(R.id.txtNombre)
        val txtInfo: TextView = v.findViewById(R.id.txtInfo)
        val btnPlay: Button = v.findViewById(R.id.btnPlay)
        val btnBorrar: Button = v.findViewById(R.id.btnBorrar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_archivo, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val file = archivos[position]
        val context = holder.itemView.context
        holder.txtNombre.text = file.name
        // Mostrar tamaño y fecha
        val fecha = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(file.lastModified()))
        // --- MAPA DE ARCHIVOS ---
        val mapping = FileMapManager.getMapping(context, file.name)
        // A mapping is shown only when it has a non-blank buttonId. An empty string is shown
        // otherwise.
        val mapInfo = if (mapping != null && mapping.buttonId.isNotBlank()) {
            " | Show: ${mapping.showName} | Botón: ${mapping.buttonId}"
        } else ""
        // Size is integer kilobytes: 1536 bytes shows as 1 KB, and files under 1024 bytes show 0
        // KB.
        holder.txtInfo.text = "Tamaño: ${file.length()/1024} KB | Fecha: $fecha$mapInfo"

        holder.btnPlay.setOnClickListener { onPlay(file) }
        holder.btnBorrar.setOnClickListener {
            AlertDialog.Builder(context)
                .setTitle("¿Eliminar archivo?")
                .setMessage("¿Seguro que deseas eliminar \"${file.name}\"?")
                .setPositiveButton("Sí") { _, _ ->
                    // --- LIMPIEZA DE CONFIGURACIONES Y MAPAS ---
                    // Limpiar configuraciones que usan este archivo
                    ConfigManager.cleanConfigsForFile(context, file.absolutePath)
                    // Eliminar mapa de archivo si existe
                    if (mapping != null && mapping.buttonId.isNotBlank()) {
                        // This uses the mapping read when the row was bound, not a fresh lookup.
                        FileMapManager.removeMapping(context, file.name)
                    }
                    // Archivo de un show (ej: sound_<show>_3.mp3)
                    val localMatch = Regex("sound_(.+)_(\\d+)\\.mp3").find(file.name)
                    // The show-specific pattern is tried first. "sound_my_show_3.mp3" gives show
                    // "my_show" and button "3", because the greedy group keeps the inner
                    // underscore. "sound_3.mp3" fails this pattern, since no underscore follows
                    // the "3".
                    if (localMatch != null) {
                        val showName = localMatch.groupValues[1]
                        val buttonId = localMatch.groupValues[2]
                        ConfigManager.clearButtonConfig(context, showName, buttonId)
                    } else {
                        // Para global (ej: sound_3.mp3)
                        val globalMatch = Regex("sound_(\\d+)\\.mp3").find(file.name)
                        // A name that matches neither pattern clears no button config here. Only
                        // the path-based cleanup above applies to it.
                        val buttonId = globalMatch?.groupValues?.get(1)
                        if (buttonId != null) {
                            ConfigManager.clearButtonConfig(context, null, buttonId)
                        }
                    }
                    // The callback runs only after every config and mapping cleanup step has
                    // finished.
                    onDelete(file)
                }
                .setNegativeButton("No", null)
                .show()
        }
    }

    override fun getItemCount() = archivos.size
}
