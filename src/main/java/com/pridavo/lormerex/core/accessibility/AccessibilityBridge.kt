package com.pridavo.lormerex.core.accessibility

import android.accessibilityservice.GestureDescription
import android.os.Build
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import com.pridavo.view.accessibility.AccessibilityService
import org.lormerex.autojspro.v8.api.accessibility.GestureResultCallback
import org.lormerex.autojspro.v8.api.accessibility.IGestureResultCallback

/**
 * What scripts reach of the accessibility service: its gestures. A gesture needs the service to
 * be running; without it dispatchGesture returns false.
 */
@Keep
class AccessibilityBridge {

    val service: AccessibilityService?
        get() = AccessibilityService.instance

    @RequiresApi(Build.VERSION_CODES.N)
    fun dispatchGesture(gesture: GestureDescription, callback: IGestureResultCallback?): Boolean {
        val s = service ?: return false
        return s.dispatchGesture(gesture, callback?.let { GestureResultCallback(it) }, null)
    }
}
