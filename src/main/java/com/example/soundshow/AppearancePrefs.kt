/*
 * Stores two appearance settings, button height in dp and button text size in sp, in the private
 * "appearance" SharedPreferences file. Setters and getters both clamp to their MIN..MAX range, so
 * out-of-range requested or stored values never leave this object, and missing keys yield the
 * defaults.
 */
package com.example.soundshow

import android.content.Context

object AppearancePrefs {

    private const val PREFS = "appearance"

    // Altura de los botones
    private const val KEY_BTN_HEIGHT_DP = "btn_height_dp"
    const val BTN_HEIGHT_MIN     = 55
    const val BTN_HEIGHT_MAX     = 100
    const val BTN_HEIGHT_DEFAULT = 70

    // Tamaño del texto de los botones
    private const val KEY_TEXT_SIZE_SP  = "text_size_sp"
    const val TEXT_SIZE_MIN      = 11
    const val TEXT_SIZE_MAX      = 22
    const val TEXT_SIZE_DEFAULT  = 15

    // ── Altura ────────────────────────────────────────────────────────────────
    fun getButtonHeightDp(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_BTN_HEIGHT_DP, BTN_HEIGHT_DEFAULT)
            .coerceIn(BTN_HEIGHT_MIN, BTN_HEIGHT_MAX)

    /**
     * For example, setButtonHeightDp(ctx, 120) stores 100 and setButtonHeightDp(ctx, 40) stores
     * 55; apply writes to disk asynchronously, but a following get on the same preferences already
     * sees the new value.
     */
    fun setButtonHeightDp(context: Context, dp: Int) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_BTN_HEIGHT_DP, dp.coerceIn(BTN_HEIGHT_MIN, BTN_HEIGHT_MAX)).apply()

    // ── Tamaño texto ──────────────────────────────────────────────────────────
    fun getTextSizeSp(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_TEXT_SIZE_SP, TEXT_SIZE_DEFAULT)
            .coerceIn(TEXT_SIZE_MIN, TEXT_SIZE_MAX)

    /**
     * Clamped the same way as height, so 30 is stored as 22 and 5 as 11.
     */
    fun setTextSizeSp(context: Context, sp: Int) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_TEXT_SIZE_SP, sp.coerceIn(TEXT_SIZE_MIN, TEXT_SIZE_MAX)).apply()
}
