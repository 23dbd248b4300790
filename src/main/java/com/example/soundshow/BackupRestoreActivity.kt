/*
 * Saving takes two background steps around the system picker. First BackupManager.createBackupZip
 * builds the ZIP and its File is parked in pendingZip. Then ACTION_CREATE_DOCUMENT asks for a
 * destination, and onActivityResult hands the chosen uri to guardarEn, which copies the ZIP's
 * bytes there. Restoring skips the first step: the picked uri goes straight to restaurar. Each
 * step runs through enSegundoPlano, so the status text is only written on the UI thread once the
 * work returns.
 */
package com.example.soundshow

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Backup and restore screen for BackupManager: saves the active show with its audio as a ZIP where
 * the user picks, and restores a picked ZIP as a new, active show. The work runs off the main
 * thread behind the loading overlay.
 */
class BackupRestoreActivity : AppCompatActivity() {

    /**
     * Only used by onActivityResult to tell the save picker's answer from the restore picker's, so
     * the two values just have to differ.
     */
    private val SAVE_REQUEST = 300
    private val RESTORE_REQUEST = 301

    private lateinit var txtBackupStatus: TextView
    private lateinit var loadingOverlay: View
    private lateinit var txtLoadingMessage: TextView

    /** ZIP made in the cache, waiting for the user to pick where it goes. */
    private var pendingZip: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_restore)

        txtBackupStatus = findViewById(R.id.txtBackupStatus)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        txtLoadingMessage = findViewById(R.id.txtLoadingMessage)

        // The show is read at click time, so the backup is of whichever show is selected when the
        // button is pressed.
        findViewById<Button>(R.id.btnGuardarBackup).setOnClickListener {
            val show = ShowManager.getSelectedShow(this)
            // A null ZIP is reported in the status text and no picker is opened.
            enSegundoPlano("Creando copia de \"${show.name}\"...", { BackupManager.createBackupZip(this, show.id) }) { zip ->
                if (zip == null) {
                    txtBackupStatus.text = "No se pudo crear la copia de seguridad."
                } else {
                    // Kept because the picker's result carries only the destination uri, not the
                    // file that must be copied to it.
                    pendingZip = zip
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "application/zip"
                        // The picker suggests the ZIP's own file name as the document title.
                        putExtra(Intent.EXTRA_TITLE, zip.name)
                    }
                    startActivityForResult(intent, SAVE_REQUEST)
                }
            }
        }

        findViewById<Button>(R.id.btnRestaurarBackup).setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/zip"
            }
            startActivityForResult(intent, RESTORE_REQUEST)
        }

        findViewById<Button>(R.id.btnVolverBackup).setOnClickListener { finish() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker, or a result without a uri, returns here and leaves the status text
        // unchanged.
        if (resultCode != RESULT_OK || uri == null) return
        when (requestCode) {
            SAVE_REQUEST -> guardarEn(uri)
            RESTORE_REQUEST -> restaurar(uri)
        }
    }

    private fun guardarEn(uri: Uri) {
        // With no pending ZIP the save result is dropped and no status is shown.
        val zip = pendingZip ?: return
        enSegundoPlano("Guardando copia...", {
            try {
                // When openOutputStream returns null, use is skipped and the comparison gives
                // false. An exception while opening or copying also gives false. Both streams are
                // closed by use.
                contentResolver.openOutputStream(uri)?.use { out -> zip.inputStream().use { it.copyTo(out) } } != null
            } catch (e: Exception) {
                false
            }
        }) { ok ->
            txtBackupStatus.text = if (ok) "Copia guardada: ${zip.name}" else "Error guardando la copia."
        }
    }

    private fun restaurar(uri: Uri) {
        // restoreFromZipUri returns a pair, destructured here into the success flag and the list
        // of phrases it dropped as repeated.
        enSegundoPlano("Restaurando copia...", { BackupManager.restoreFromZipUri(this, uri) }) { (ok, frasesEliminadas) ->
            txtBackupStatus.text = if (!ok) {
                "No se pudo restaurar la copia de seguridad."
            } else {
                // The selected show is read again after the restore, so the name shown is that of
                // the show the restore left active.
                val show = ShowManager.getSelectedShow(this)
                "Show restaurado y activado: ${show.name}" + if (frasesEliminadas.isEmpty()) "" else
                    "\n\nFrases repetidas eliminadas:\n" + frasesEliminadas.joinToString("\n")
            }
        }
    }

    /** Runs [work] off the main thread with the overlay showing [message], then [done] on it. */
    private fun <T> enSegundoPlano(message: String, work: () -> T, done: (T) -> Unit) {
        txtLoadingMessage.text = message
        loadingOverlay.visibility = View.VISIBLE
        // Each call starts a new Thread. The overlay is hidden on the UI thread before done runs,
        // so a done that opens a picker does so with the overlay already gone.
        Thread {
            val result = work()
            runOnUiThread {
                loadingOverlay.visibility = View.GONE
                done(result)
            }
        }.start()
    }
}
