package com.example.soundshow

import android.content.Context
import android.provider.Settings
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * LicenseManager
 *
 * Estructura de Firestore esperada en la colección "Licencias":
 *
 *   Licencias/{codigo}
 *     email        : String
 *     usado        : false                   ← boolean
 *     dispositivo  : ""                      ← Android ID del dispositivo
 *     fecha_activacion : ""
 *
 * Al activar:
 *   - Se consulta Licencias/{CODIGO_EN_MAYUSCULAS}
 *   - Se verifica que email coincide (case-insensitive)
 *   - Se verifica que usado == false
 *   - Se escribe usado=true, dispositivo=ANDROID_ID, fecha_activacion=...
 *   - Se guardan email y código en SharedPreferences
 */
object LicenseManager {

    private const val PREFS_NAME    = "com.example.soundshow_license"
    private const val KEY_ACTIVATED = "activated"
    private const val KEY_EMAIL     = "email"
    private const val KEY_CODIGO    = "codigo"

    private const val COLLECTION = "Licencias"

    // -------------------------------------------------------------------------
    // Lectura local
    // -------------------------------------------------------------------------

    fun isActivated(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACTIVATED, false)

    fun getSavedEmail(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_EMAIL, "") ?: ""

    fun getSavedCodigo(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CODIGO, "") ?: ""

    // -------------------------------------------------------------------------
    // Activación
    // -------------------------------------------------------------------------

    /**
     * Intenta activar la app a partir del email y código introducidos.
     *
     * @param email     Email tal como lo introdujo el usuario.
     * @param codigo    Código tal como lo introdujo el usuario.
     * @param context   Contexto de la Activity.
     * @param onResult  Callback:
     *                  - null  → activación correcta
     *                  - [String] → mensaje de error para mostrar al usuario
     */
    fun verifyAndActivate(
        email: String,
        codigo: String,
        context: Context,
        onResult: (errorMessage: String?) -> Unit
    ) {
        // Normalizar código a mayúsculas
        // Normalizar email a minúsculas y quitar espacios sobrantes
        val codigoUp = codigo.trim().uppercase(Locale.getDefault())
        val emailTrim = email.trim().lowercase(Locale.getDefault())

        val db = FirebaseFirestore.getInstance()

        db.collection(COLLECTION)
            .document(codigoUp)
            .get()
            .addOnSuccessListener { document ->

                // 1) ¿Existe el código?
                if (!document.exists()) {
                    onResult("Código no encontrado. Verifica e inténtalo de nuevo.")
                    return@addOnSuccessListener
                }

                val emailDb    = (document.getString("email") ?: "").lowercase(Locale.getDefault())
                val alreadyUsed = document.getBoolean("usado") ?: false
                val dispositivoActual = document.getString("dispositivo") ?: ""

                // 2) ¿El email coincide?
                if (emailDb != emailTrim) {
                    onResult("El email introducido no coincide con el registrado para este código.")
                    return@addOnSuccessListener
                }

                // 3) ¿Ya fue usado?
                if (alreadyUsed) {
                    val msg = if (dispositivoActual.isNotEmpty())
                        "Este código ya está activado en otro dispositivo ($dispositivoActual)."
                    else
                        "Este código ya ha sido utilizado."
                    onResult(msg)
                    return@addOnSuccessListener
                }

                // 4) Activar: marcar como usado y registrar dispositivo
                val androidId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                val fechaActivacion = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(Date())

                db.collection(COLLECTION)
                    .document(codigoUp)
                    .update(
                        mapOf(
                            "usado"            to true,
                            "dispositivo"      to androidId,
                            "fecha_activacion" to fechaActivacion
                                // "email" ya está en el doc; no sobreescribir
                        )
                    )
                    .addOnSuccessListener {
                        // 5) Guardar estado localmente
                        saveLocally(context, emailTrim, codigoUp)
                        onResult(null) // → null = éxito
                    }
                    .addOnFailureListener { e ->
                        onResult("Error de conexión al activar. Inténtalo de nuevo.")
                    }
            }
            .addOnFailureListener { e ->
                onResult("Error de conexión. Comprueba tu conexión a Internet.")
            }
    }

    // -------------------------------------------------------------------------
    // Desactivar (liberar código)
    // -------------------------------------------------------------------------

    fun deregister(context: Context, onResult: (Boolean) -> Unit) {
        val codigo = getSavedCodigo(context)

        if (codigo.isEmpty()) {
            clearLocally(context)
            onResult(true)
            return
        }

        FirebaseFirestore.getInstance()
            .collection(COLLECTION)
            .document(codigo)
            .update(
                mapOf(
                    "usado"            to false,
                    "dispositivo"      to "",
                    "fecha_activacion" to ""
                )
            )
            .addOnSuccessListener {
                clearLocally(context)
                onResult(true)
            }
            .addOnFailureListener {
                onResult(false)
            }
    }

    // -------------------------------------------------------------------------
    // Helpers internos
    // -------------------------------------------------------------------------

    private fun saveLocally(context: Context, email: String, codigo: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACTIVATED, true)
            .putString(KEY_EMAIL, email)
            .putString(KEY_CODIGO, codigo)
            .apply()
    }

    private fun clearLocally(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
