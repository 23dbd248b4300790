/*
 * Turns itself into a foreground service on every start command. It first creates its
 * low-importance channel, which repeats harmlessly on later starts, then builds an ongoing
 * notification and calls startForeground. START_STICKY asks the system to recreate it if it is
 * killed. onBind returns null, so clients cannot bind to it.
 */
package com.example.soundshow

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps playback alive while the main screen is in the background. It is
 * started in MainActivity.onCreate and stopped when the app exits.
 */
class MainService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Reproducción", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Audio del show activo")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .build()
        // The startForeground overload that takes a service type exists from API 29 (Q); older
        // devices use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "soundshow_playback"
        private const val NOTIFICATION_ID = 1
    }
}
