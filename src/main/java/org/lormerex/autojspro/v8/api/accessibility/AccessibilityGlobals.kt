/*
 * Gives scripts of the PlutoJS runtime access to the accessibility service through V8Promise
 * results. getServiceAsync resolves at once when a service instance exists; otherwise it registers
 * a PendingServiceCallback, which resolves its promise when called with the service and then
 * removes itself from the pending list. takeScreenshot runs in a coroutine launched on the runtime
 * and turns the service's callback-based screenshot into a suspension. It resolves with a
 * hardware-backed Bitmap or rejects with the thrown exception.
 */
package org.lormerex.autojspro.v8.api.accessibility

import android.accessibilityservice.AccessibilityService.ScreenshotResult
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import callback.Callback
import com.pridavo.lormerex.LormeRex
import com.pridavo.lormerex.core.accessibility.AccessibilityBridge
import com.pridavo.view.accessibility.AccessibilityService
import kotlinx.coroutines.launch
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.util.V8Promise
import screenshot.ScreenshotCallback
import screenshot.ScreenshotExecutor
import screenshot.ScreenshotHelper
import kotlin.coroutines.suspendCoroutine

@Keep
class AccessibilityGlobals(private val plutoJS: PlutoJS) {
    inner class PendingServiceCallback : Callback<AccessibilityService> {
        val promise = V8Promise(plutoJS.runtime)
        override fun call(instance: AccessibilityService) {
            promise.resolve(instance)
            getServiceCallbacks.remove(this)
        }
    }

    /**
     * Holds only the callbacks whose registration succeeded, keeping them reachable until each
     * fires and removes itself.
     */
    private val getServiceCallbacks = ArrayList<PendingServiceCallback>()


    fun getServiceAsync(): V8Promise {
        AccessibilityService.instance?.let {
            val promise = V8Promise(plutoJS.runtime)
            promise.resolve(it)
            return promise
        }
        val callback = PendingServiceCallback()
        // The callback is tracked only when registration reports success, but its promise is
        // returned either way.
        if (AccessibilityService.registerEnableCallback(callback)) {
            getServiceCallbacks.add(callback)
        }
        return callback.promise
    }

    @RequiresApi(Build.VERSION_CODES.R)
    fun takeScreenshot(service: AccessibilityService, displayId: Int): V8Promise {
        val promise = V8Promise(plutoJS.runtime)
        plutoJS.runtime.launch {
            // Any exception from the screenshot or the Bitmap wrap, including the failed null
            // assertion, rejects the promise and returns before resolve runs.
            val result = try {
                val handler = Handler(Looper.getMainLooper())
                suspendCoroutine<ScreenshotResult> {
                    service.takeScreenshot(
                        displayId,
                        ScreenshotExecutor(handler),
                        ScreenshotCallback(it)
                    )
                }.let { Bitmap.wrapHardwareBuffer(it.hardwareBuffer, it.colorSpace)!! }
            } catch (e: Exception) {
                promise.reject(e)
                return@launch
            }
            promise.resolve(
                result
            )
        }
        return promise
    }

    fun clearCache() {
        ScreenshotHelper.clear()
    }

    fun getBridge(): AccessibilityBridge = LormeRex.getInstance().accessibilityBridge

    fun getService() = AccessibilityService.instance

}
