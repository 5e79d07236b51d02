package com.pridavo.notification

/**
 * The app's notification listener. Scripts find it by class name (to ask for the permission).
 */
class NotificationListenerService : android.service.notification.NotificationListenerService() {

    companion object {
        @JvmStatic
        @Volatile
        var instance: NotificationListenerService? = null
            private set
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
    }

    override fun onListenerDisconnected() {
        if (instance === this) instance = null
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }
}
