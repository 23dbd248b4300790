/*
 * Checks the settings menu's navigation under Robolectric. Each menu button is clicked, and the
 * intent it fires must name the expected screen class. That same intent then builds and sets up
 * the target screen, so each screen must start and inflate its layout. Last, the back button must
 * finish the menu.
 */
package com.example.soundshow

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun eachButtonOpensItsScreenAndBackCloses() {
        // setup() drives create, start and resume, so the click listeners are attached before any
        // performClick below.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val screens = mapOf(
            R.id.btnGestionShows to ShowListActivity::class.java,
            R.id.btnArchivos to FileManagerActivity::class.java,
            R.id.btnConfigPlayStop to ConfigPlayStopActivity::class.java,
            R.id.btnVoiceVolumeControl to ConfigVoiceVolumeActivity::class.java,
            R.id.btnDestello to FlashlightSettingsActivity::class.java,
            R.id.btnLicenciaInfo to LicenseInfoActivity::class.java,
            R.id.btnBackupRestore to BackupRestoreActivity::class.java,
            R.id.btnTamanoBoton to ButtonSizeActivity::class.java
        )
        screens.forEach { (id, screen) ->
            activity.findViewById<Button>(id).performClick()
            // nextStartedActivity removes the oldest recorded intent, so each click's intent is
            // used up before the next button is clicked; a button that started nothing yields null
            // and fails here.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // The screen itself opens with its layout.
            Robolectric.buildActivity(screen, started).setup()
        }
        activity.findViewById<Button>(R.id.btnVolver).performClick()
        // Back finishes the menu rather than starting another screen.
        assertTrue(activity.isFinishing)
    }
}
