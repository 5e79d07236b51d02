package screenshot

import android.hardware.HardwareBuffer
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Keeps the hardware buffers of the screenshots taken so far; bitmaps wrapped around them hold
 * their own reference, so clear() only gives back what the service handed out.
 */
object ScreenshotHelper {
    private val buffers = ArrayList<HardwareBuffer>()

    @RequiresApi(Build.VERSION_CODES.O)
    @Synchronized
    fun track(buffer: HardwareBuffer) {
        buffers.add(buffer)
    }

    @Synchronized
    fun clear() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buffers.forEach { if (!it.isClosed) it.close() }
        }
        buffers.clear()
    }
}
