/*
 * Shows the installed app version and the locally saved license email and code, and lets the user
 * release the license from this device or write to support. The change-device button asks for
 * confirmation, disables itself and calls LicenseManager.deregister, whose callback is sent
 * through runOnUiThread before any view is touched. On success the activation screen starts as a
 * fresh task; on failure the button is enabled again and an error is shown. The text link and the
 * email button share one lambda.
 */
package com.example.soundshow

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class LicenseInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_info)

        // Versión de la app
        val txtVersion = findViewById<TextView>(R.id.txtVersionApp)
        // getPackageInfo can throw if the package is not found; the error is swallowed, so the
        // version view keeps its layout text.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            txtVersion.text = "Versión instalada: ${pInfo.versionName}"
        } catch (e: Exception) { /* ignorar */ }

        // Datos de licencia guardados
        findViewById<TextView>(R.id.txtLicEmail).text =
            "Email: ${LicenseManager.getSavedEmail(this)}"
        // With no saved license, both views show only the label followed by an empty value.
        findViewById<TextView>(R.id.txtLicCodigo).text =
            "Código: ${LicenseManager.getSavedCodigo(this)}"

        // Botón cambiar dispositivo
        val btnCambiar = findViewById<Button>(R.id.btnCambiarDispositivo)
        val txtStatus = findViewById<TextView>(R.id.txtDeregisterStatus)

        btnCambiar.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Cambiar dispositivo")
                .setMessage("Esto desvinculará la licencia de este dispositivo. Tendrás que volver a activarla en el nuevo dispositivo. ¿Continuar?")
                .setPositiveButton("Continuar") { _, _ ->
                    btnCambiar.isEnabled = false
                    txtStatus.visibility = View.GONE
                    // The button stays disabled until the callback answers, which blocks repeated
                    // deregister requests from extra taps.
                    LicenseManager.deregister(this) { success ->
                        runOnUiThread {
                            if (success) {
                                val intent = Intent(this, ActivationActivity::class.java)
                                // NEW_TASK with CLEAR_TASK drops this screen and the whole back
                                // stack, so Back cannot return here once local license data is
                                // cleared.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                            } else {
                                btnCambiar.isEnabled = true
                                txtStatus.text = "Error al contactar con el servidor. Inténtalo de nuevo."
                                txtStatus.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        // Email de soporte
        val sendEmail = {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                data = Uri.parse("mailto:soporte@licencias.example")
                putExtra(Intent.EXTRA_SUBJECT, "Soporte activación SoundShow")
            }
            startActivity(Intent.createChooser(intent, "Enviar email"))
        }

        val txtLink = findViewById<TextView>(R.id.txtContactoEmail)
        // The underline is added in code so this plain TextView looks like a link.
        txtLink.paintFlags = txtLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        txtLink.setOnClickListener { sendEmail() }
        findViewById<Button>(R.id.btnEnviarEmail).setOnClickListener { sendEmail() }

        // Volver
        findViewById<Button>(R.id.btnVolverLicencia).setOnClickListener { finish() }
    }
}
