/*
 * Stores the flashlight on/off flag and the flash duration in milliseconds in the
 * "flashlight_prefs" SharedPreferences. When nothing is stored, reads return false and
 * DEFAULT_DURATION_MS.
 */
package com.example.soundshow

import android.content.Context
import android.content.SharedPreferences

object FlashlightPrefs {

    private const val PREFS_NAME = "flashlight_prefs"
    private const val KEY_ENABLED = "flash_enabled"
    private const val KEY_DURATION = "flash_duration"

    /**
     * This object does no range checking. The settings screen only writes values from 50 to 500 in
     * 25 ms steps.
     */
    const val DEFAULT_DURATION_MS = 50  // Tiempo mínimo por defecto

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isFlashlightEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_ENABLED, false)

    fun setFlashlightEnabled(context: Context, enabled: Boolean) =
        getPrefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()

    fun getFlashTimeout(context: Context): Int =
        getPrefs(context).getInt(KEY_DURATION, DEFAULT_DURATION_MS)

    /**
     * Any Int is stored as given, including values outside the slider's range.
     */
    fun setFlashTimeout(context: Context, durationMs: Int) =
        getPrefs(context).edit().putInt(KEY_DURATION, durationMs).apply()

}
