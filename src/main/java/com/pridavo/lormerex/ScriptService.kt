/*
 * A started service that the system restarts after its process is killed. It publishes itself in
 * instance while alive, so other code can reach it. startForeground builds an ongoing
 * notification, creating a low-importance channel first on Android 8 and later, and moves the
 * service into the foreground with it.
 */
package com.pridavo.lormerex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * Keeps the process alive while scripts run; scripts put it into the foreground with a
 * notification through startForeground().
 */
class ScriptService : Service() {

    companion object {
        const val CHANNEL_ID = "script_service"
        const val NOTIFICATION_ID = 0x4c52

        /**
         * Set in onCreate and cleared in onDestroy. It is null while no service exists.
         */
        @JvmStatic
        @Volatile
        var instance: ScriptService? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * START_STICKY asks the system to recreate the service after the process is killed; the intent
     * may then be null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    fun startForeground() {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            // Creating a channel whose id already exists is allowed, so startForeground can be
            // called again.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.script_service_channel), NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.script_service_running))
            .setSmallIcon(applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_media_play)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onDestroy() {
        // Cleared only while it still refers to this service.
        if (instance === this) instance = null
        super.onDestroy()
    }
}
