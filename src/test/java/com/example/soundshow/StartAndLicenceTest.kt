/*
 * Covers the app's start and licence screens under Robolectric. It checks the splash's
 * three-second routing, with and without a clock shifted past the trial cut-off, and the
 * activation form, which validates one field at a time before a server request comes back refused.
 * It also checks the support link, which opens a mail chooser, and the licence info screen's
 * change-device flow. Licence state is seeded by writing the licence SharedPreferences directly in
 * saveLicence. The splash expiry test swaps the system clock for ShadowFarFutureClock, whose
 * static offset must be reset afterwards.
 */
package com.example.soundshow

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StartAndLicenceTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun launchSplash(): SplashActivity {
        // The launcher intent must point at SplashActivity, so the splash is tested as the app
        // really starts.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
    }

    @Test
    fun splashRoutesToActivationAfterThreeSecondsWithoutLicence() {
        val splash = launchSplash()
        // After 2900 ms nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).nextStartedActivity)

        // Another 200 ms takes the clock to 3100 ms, past the three-second delay; with no saved
        // licence the splash opens ActivationActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ActivationActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    @Config(shadows = [ShadowFarFutureClock::class])
    fun splashPastTheTrialCutOffShowsTheExpiryDialogInstead() {
        val splash = launchSplash()
        val pastCutOff = Calendar.getInstance().apply { set(5000, Calendar.MAY, 1) }.timeInMillis
        // The offset is applied after setup and before idling, so the check that runs at three
        // seconds reads a time in the year 5000.
        ShadowFarFutureClock.offsetMs = pastCutOff
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        } finally {
            // offsetMs is static, so it is reset even if idling throws; otherwise later tests in
            // the same JVM would read the shifted clock.
            ShadowFarFutureClock.offsetMs = 0
        }

        // Past the cut-off, nothing is started; the expiry dialog shows instead, and pressing its
        // button finishes the splash.
        assertNull(shadowOf(splash).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message.startsWith("La versión de prueba ha expirado."))
        TestSupport.pressDialogButton()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun activationValidatesEachFieldThenShowsTheServersRefusal() {
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val layoutEmail = activity.findViewById<TextInputLayout>(R.id.layoutEmail)
        val layoutCodigo = activity.findViewById<TextInputLayout>(R.id.layoutCodigo)
        val button = activity.findViewById<Button>(R.id.btnActivar)
        val txtError = activity.findViewById<TextView>(R.id.txtError)

        // With both fields empty, only the email error is set.
        button.performClick()
        assertEquals("Introduce tu email", layoutEmail.error)

        activity.findViewById<TextInputEditText>(R.id.editEmail).setText("ana@correo.example")
        button.performClick()
        // Once the email is filled its error clears, and the code is checked next, so errors
        // appear one field at a time in order.
        assertNull(layoutEmail.error)
        assertEquals("Introduce el código de activación", layoutCodigo.error)

        activity.findViewById<TextInputEditText>(R.id.editCodigo).setText("abc123")
        button.performClick()
        assertNull(layoutCodigo.error)
        // A valid form disables the button while the request runs.
        assertFalse(button.isEnabled)

        // Idling the main looper lets the request's result reach the UI. The button comes back,
        // the refusal text is shown, and the screen stays open without activating.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(button.isEnabled)
        assertEquals(View.VISIBLE, txtError.visibility)
        assertEquals("Código no encontrado. Verifica e inténtalo de nuevo.", txtError.text.toString())
        assertFalse(activity.isFinishing)
        assertFalse(LicenseManager.isActivated(activity))
    }

    @Test
    fun activationContactLinkOpensAMailChooser() {
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.txtContactEmail).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real mail intent in EXTRA_INTENT, a SENDTO with a mailto URI.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:soporte@mail.example", mail.data.toString())
    }

    private fun saveLicence(codigo: String) {
        // commit() writes synchronously, so the activity built next reads these values in
        // onCreate.
        context.getSharedPreferences("com.example.soundshow_license", Context.MODE_PRIVATE).edit()
            .putBoolean("activated", true).putString("email", "ana@correo.example").putString("codigo", codigo)
            .commit()
    }

    @Test
    fun licenceInfoShowsTheLicenceAndChangeDeviceIsRefusedByTheStore() {
        // A non-empty saved code makes change-device contact the server.
        saveLicence("ABC123")
        val activity = Robolectric.buildActivity(LicenseInfoActivity::class.java).setup().get()
        assertEquals("Versión instalada: 1.0", activity.findViewById<TextView>(R.id.txtVersionApp).text.toString())
        assertEquals("Email: ana@correo.example", activity.findViewById<TextView>(R.id.txtLicEmail).text.toString())
        assertEquals("Código: ABC123", activity.findViewById<TextView>(R.id.txtLicCodigo).text.toString())

        activity.findViewById<Button>(R.id.btnCambiarDispositivo).performClick()
        // The tests expect the server call to come back with an error. The status text shows, the
        // button is re-enabled, the licence is kept and no screen opens.
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)

        val status = activity.findViewById<TextView>(R.id.txtDeregisterStatus)
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals("Error al contactar con el servidor. Inténtalo de nuevo.", status.text.toString())
        assertTrue(activity.findViewById<Button>(R.id.btnCambiarDispositivo).isEnabled)
        assertTrue(LicenseManager.isActivated(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun licenceInfoChangeDeviceWithoutSavedCodeClearsAndOpensActivation() {
        // With an empty saved code, confirming clears the licence and opens ActivationActivity
        // instead of showing the server error.
        saveLicence("")
        val activity = Robolectric.buildActivity(LicenseInfoActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnCambiarDispositivo).performClick()
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ActivationActivity::class.java.name, next.component!!.className)
        assertFalse(LicenseManager.isActivated(activity))
    }
}
