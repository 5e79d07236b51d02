package com.pridavo.lormerex.core.accessibility

import android.accessibilityservice.GestureDescription
import android.os.Build
import android.view.accessibility.AccessibilityEvent
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import com.pridavo.view.accessibility.AccessibilityService
import org.lormerex.autojspro.v8.api.accessibility.GestureResultCallback
import org.lormerex.autojspro.v8.api.accessibility.IGestureResultCallback
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What scripts reach of the accessibility service: its events and gestures. A gesture needs the
 * service to be running; without it dispatchGesture returns false.
 */
@Keep
class AccessibilityBridge {

    fun interface EventListener {
        fun onAccessibilityEvent(service: AccessibilityService, event: AccessibilityEvent)
    }

    private val listeners = CopyOnWriteArrayList<EventListener>()

    val service: AccessibilityService?
        get() = AccessibilityService.instance

    fun addEventListener(listener: EventListener) {
        listeners.add(listener)
    }

    fun removeEventListener(listener: EventListener): Boolean = listeners.remove(listener)

    /** Called by the service for every event it receives. */
    fun dispatchEvent(service: AccessibilityService, event: AccessibilityEvent) {
        for (listener in listeners) {
            try {
                listener.onAccessibilityEvent(service, event)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun dispatchGesture(gesture: GestureDescription, callback: IGestureResultCallback?): Boolean {
        val s = service ?: return false
        return s.dispatchGesture(gesture, callback?.let { GestureResultCallback(it) }, null)
    }
}
