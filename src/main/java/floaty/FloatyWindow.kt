package floaty

import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.annotation.Keep
import com.pridavo.enhancedfloaty.FloatyService
import overlay.WindowTypes

/**
 * A view shown over other apps. FloatyService adds it to the window manager; close() removes it.
 */
@Keep
open class FloatyWindow @JvmOverloads constructor(
    val view: View,
    val layoutParams: WindowManager.LayoutParams = defaultLayoutParams()
) {
    var windowManager: WindowManager? = null
        private set

    val isShowing: Boolean
        get() = windowManager != null

    /** Called by FloatyService on the main thread. */
    open fun onCreate(service: FloatyService, windowManager: WindowManager) {
        this.windowManager = windowManager
        windowManager.addView(view, layoutParams)
    }

    /** Removes the window; may be called from any thread and more than once. */
    open fun close() {
        view.post {
            windowManager?.let {
                windowManager = null
                it.removeView(view)
            }
        }
        FloatyService.removeWindow(this)
    }

    companion object {
        @JvmStatic
        fun defaultLayoutParams() = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowTypes.getWindowType(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
    }
}
