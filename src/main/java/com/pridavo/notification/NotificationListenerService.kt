package com.pridavo.notification

import android.service.notification.StatusBarNotification
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's notification listener. Scripts find it by class name (to ask for the permission) and
 * receive posted/removed notifications through [addListener] while it is connected.
 */
class NotificationListenerService : android.service.notification.NotificationListenerService() {

    interface Listener {
        fun onNotificationPosted(sbn: StatusBarNotification)
        fun onNotificationRemoved(sbn: StatusBarNotification)
    }

    companion object {
        @JvmStatic
        @Volatile
        var instance: NotificationListenerService? = null
            private set

        private val listeners = CopyOnWriteArrayList<Listener>()

        @JvmStatic
        fun addListener(listener: Listener) {
            listeners.add(listener)
        }

        @JvmStatic
        fun removeListener(listener: Listener): Boolean = listeners.remove(listener)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
    }

    override fun onListenerDisconnected() {
        if (instance === this) instance = null
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        listeners.forEach { it.onNotificationPosted(sbn) }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        listeners.forEach { it.onNotificationRemoved(sbn) }
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }
}
