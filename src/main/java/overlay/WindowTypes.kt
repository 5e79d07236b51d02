package overlay

import android.os.Build
import android.view.WindowManager

object WindowTypes {
    /**
     * The window type for overlays drawn over other apps: TYPE_APPLICATION_OVERLAY from API 26,
     * TYPE_PHONE before.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getWindowType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE
}
