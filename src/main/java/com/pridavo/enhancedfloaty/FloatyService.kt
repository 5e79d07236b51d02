/*
 * Keeps one process-wide list of floaty windows and shows them through the running service.
 * addWindow adds a window to the list. If the service exists, it posts the showing to the main
 * thread; if not, it starts the service, and onCreate then shows every listed window. removeWindow
 * stops the service once the list empties. The list and instance are read from any thread, while
 * show runs on the main thread.
 */
package com.pridavo.enhancedfloaty

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.WindowManager
import contextutil.AppHolder
import floaty.FloatyWindow
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hosts the floaty windows. Windows added before the service runs wait until it is created; the
 * service stops itself when its last window closes.
 */
class FloatyService : Service() {

    companion object {
        private val windows = CopyOnWriteArrayList<FloatyWindow>()
        private val mainHandler = Handler(Looper.getMainLooper())

        @JvmStatic
        @Volatile
        var instance: FloatyService? = null
            private set

        @JvmStatic
        fun addWindow(window: FloatyWindow) {
            windows.add(window)
            val service = instance
            if (service != null) {
                // Showing is posted to the main thread, where onCreate also shows windows.
                mainHandler.post { service.show(window) }
            } else {
                val context = AppHolder.getApplication()
                context.startService(Intent(context, FloatyService::class.java))
            }
        }

        @JvmStatic
        fun removeWindow(window: FloatyWindow) {
            if (windows.remove(window) && windows.isEmpty()) {
                // The list is checked again when the post runs, so a window added in the meantime
                // keeps the service running.
                mainHandler.post { if (windows.isEmpty()) instance?.stopSelf() }
            }
        }
    }

    private lateinit var windowManager: WindowManager

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        instance = this
        windows.forEach { show(it) }
    }

    private fun show(window: FloatyWindow) {
        // A window that is already showing, or was removed before the post ran, is skipped; this
        // makes a second show call harmless.
        if (!window.isShowing && windows.contains(window)) window.onCreate(this, windowManager)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        windows.forEach { it.close() }
        instance = null
        super.onDestroy()
    }
}
