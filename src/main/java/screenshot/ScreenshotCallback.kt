package screenshot

import android.accessibilityservice.AccessibilityService
import android.os.Build
import androidx.annotation.RequiresApi
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes the waiting coroutine with the screenshot, or with an exception naming the error code.
 * Each buffer handed out is tracked by ScreenshotHelper until its cache is cleared.
 */
@RequiresApi(Build.VERSION_CODES.R)
class ScreenshotCallback(private val continuation: Continuation<AccessibilityService.ScreenshotResult>) :
    AccessibilityService.TakeScreenshotCallback {

    override fun onSuccess(screenshot: AccessibilityService.ScreenshotResult) {
        ScreenshotHelper.track(screenshot.hardwareBuffer)
        continuation.resume(screenshot)
    }

    override fun onFailure(errorCode: Int) {
        continuation.resumeWithException(ScreenshotException(errorCode))
    }

    class ScreenshotException(val errorCode: Int) : Exception("screenshot failed with error code $errorCode")
}
