/*
 * Collects an email and an activation code, checks locally that neither is empty, then passes them
 * to LicenseManager.verifyAndActivate while a progress bar shows and the button is disabled. The
 * callback's result decides the outcome: null opens MainActivity and finishes this screen, and any
 * other value is shown as a fading-in error text. A tappable support link opens a mail-app chooser
 * with a prefilled subject.
 */
package com.example.soundshow

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ActivationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        val layoutEmail   = findViewById<TextInputLayout>(R.id.layoutEmail)
        val editEmail     = findViewById<TextInputEditText>(R.id.editEmail)
        val layoutCodigo  = findViewById<TextInputLayout>(R.id.layoutCodigo)
        val editCodigo    = findViewById<TextInputEditText>(R.id.editCodigo)
        val txtError      = findViewById<TextView>(R.id.txtError)
        val btnActivar    = findViewById<Button>(R.id.btnActivar)
        val progress      = findViewById<ProgressBar>(R.id.progressActivar)
        val txtContactEmail = findViewById<TextView>(R.id.txtContactEmail)

        // Código en mayúsculas automáticamente
        editCodigo.filters = arrayOf(InputFilter.AllCaps())

        // Tocar el link del email → abre app de correo con destinatario y asunto rellenos
        txtContactEmail.paintFlags = txtContactEmail.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
        txtContactEmail.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:soporte@mail.example")
                putExtra(Intent.EXTRA_SUBJECT, "Soporte activación SoundShow")
            }
            // ACTION_SENDTO with a mailto URI limits the candidates to email handlers, and
            // createChooser asks the user to pick one.
            startActivity(Intent.createChooser(intent, "Enviar email"))
        }

        btnActivar.setOnClickListener {
            val email  = editEmail.text.toString().trim()
            // The code is uppercased here as well as by the input filter, so the value sent is
            // uppercase however the field was filled.
            val codigo = editCodigo.text.toString().trim().uppercase()

            // Validación local
            if (email.isEmpty()) {
                layoutEmail.error = "Introduce tu email"
                return@setOnClickListener
            }
            // Email is checked before the code, so if both fields are empty only the email error
            // shows until it is filled.
            layoutEmail.error = null

            if (codigo.isEmpty()) {
                layoutCodigo.error = "Introduce el código de activación"
                return@setOnClickListener
            }
            layoutCodigo.error = null

            // Estado "cargando"
            txtError.visibility = View.GONE
            // Disabling the button blocks repeat submissions while a verification is pending; the
            // callback re-enables it for both outcomes.
            btnActivar.isEnabled = false
            progress.visibility = View.VISIBLE

            // The callback's argument is null on success or a message to display; UI updates go
            // through runOnUiThread so they run on the main thread whichever thread invokes the
            // callback.
            LicenseManager.verifyAndActivate(email, codigo, this) { error ->
                runOnUiThread {
                    progress.visibility = View.GONE
                    btnActivar.isEnabled = true
                    if (error == null) {
                        startActivity(Intent(this, MainActivity::class.java))
                        // Finishing removes the activation screen from the back stack, so Back
                        // from MainActivity does not return here.
                        finish()
                    } else {
                        txtError.text = error
                        txtError.visibility = View.VISIBLE
                        txtError.startAnimation(
                            AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
                        )
                    }
                }
            }
        }
    }
}
