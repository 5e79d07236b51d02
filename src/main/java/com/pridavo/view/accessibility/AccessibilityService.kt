package com.pridavo.view.accessibility

import android.view.accessibility.AccessibilityEvent
import callback.Callback
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's accessibility service. The running instance is published in [instance]; callbacks
 * registered while it is off are called once it connects.
 */
class AccessibilityService : android.accessibilityservice.AccessibilityService() {

    companion object {
        @JvmStatic
        @Volatile
        var instance: AccessibilityService? = null
            private set

        private val enableCallbacks = CopyOnWriteArrayList<Callback<AccessibilityService>>()

        /**
         * Calls callback once the service is connected (at once if it already is). Returns true
         * when the callback was queued for a later connection.
         */
        @JvmStatic
        fun registerEnableCallback(callback: Callback<AccessibilityService>): Boolean {
            instance?.let {
                callback.call(it)
                return false
            }
            enableCallbacks.add(callback)
            return true
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        val pending = enableCallbacks.toList()
        enableCallbacks.removeAll(pending.toSet())
        pending.forEach { it.call(this) }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {}

    override fun onInterrupt() {}

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }
}
