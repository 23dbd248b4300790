/*
 * Shows the splash layout for three seconds, then runs one runnable that picks what comes next.
 * Past a fixed cutoff time, it shows a non-cancelable dialog whose button finishes the app.
 * Otherwise it opens MainActivity or ActivationActivity, depending on LicenseManager.isActivated,
 * and then finishes itself. onDestroy removes the pending runnable, so leaving early starts
 * nothing.
 */
package com.example.soundshow

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val delayMs = 3000L
    private val handler = Handler(Looper.getMainLooper())

    private val goNextRunnable = Runnable {
        val cal = java.util.Calendar.getInstance()
        cal.set(5000, java.util.Calendar.APRIL, 30, 23, 59, 59)

        // Once the current time is past the cutoff built above, the activity stays on the dialog
        // and never routes onward.
        if (System.currentTimeMillis() > cal.timeInMillis) {
            val rawMessage = "La versión de prueba ha expirado.\n\n" +
                    "Ponte en contacto con contacto1@correo.example o con contacto2@correo.example para la versión final.\n\n" +
                    "Muchas gracias por la evaluación."

            val spanned = android.text.SpannableString(rawMessage)
            // Linkify turns the email addresses in the message into clickable spans.
            android.text.util.Linkify.addLinks(spanned, android.text.util.Linkify.EMAIL_ADDRESSES)

            val dialog = AlertDialog.Builder(this@SplashActivity)
                .setTitle("Atención")
                .setMessage(spanned)
                .setCancelable(false)
                .setPositiveButton("Cerrar") { _, _ -> finish() }
                .show()

            // The message view can be looked up only after show(). LinkMovementMethod is needed
            // for taps on those spans to open them.
            dialog.findViewById<android.widget.TextView>(android.R.id.message)?.apply {
                movementMethod = LinkMovementMethod.getInstance()
            }
            return@Runnable
        }

        val next = if (LicenseManager.isActivated(this)) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, ActivationActivity::class.java)
        }
        startActivity(next)
        // Finishing removes the splash from the back stack, so pressing back does not return to
        // it.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        handler.postDelayed(goNextRunnable, delayMs)
    }

    override fun onDestroy() {
        // Removing the runnable stops a destroyed splash from launching the next screen later.
        handler.removeCallbacks(goNextRunnable)
        super.onDestroy()
    }
}
