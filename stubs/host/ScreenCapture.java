/*
 * Part of the stand-in for the Android host: the device's screen capture. Robolectric's
 * accessibility service hands out a 1x1 buffer that the GPU may not sample, and it cannot wrap a
 * hardware buffer in a Bitmap; here a screenshot has the display's size and wraps as a Bitmap of
 * that size (a failure set on the service's shadow is still reported).
 */
package host;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityService.ScreenshotResult;
import android.accessibilityservice.AccessibilityService.TakeScreenshotCallback;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ScreenCapture {
    private ScreenCapture() {
    }

    @Implements(AccessibilityService.class)
    public static class ShadowScreenshotService extends ShadowAccessibilityService {
        @Override
        @Implementation(minSdk = 30)
        protected void takeScreenshot(int displayId, Executor executor, TakeScreenshotCallback callback) {
            super.takeScreenshot(displayId, executor, new TakeScreenshotCallback() {
                @Override
                public void onSuccess(ScreenshotResult replaced) {
                    replaced.getHardwareBuffer().close();
                    DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
                    HardwareBuffer buffer = HardwareBuffer.create(metrics.widthPixels, metrics.heightPixels,
                            HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
                    callback.onSuccess(ReflectionHelpers.callConstructor(ScreenshotResult.class,
                            ClassParameter.from(HardwareBuffer.class, buffer),
                            ClassParameter.from(ColorSpace.class, ColorSpace.get(ColorSpace.Named.SRGB)),
                            ClassParameter.from(long.class, SystemClock.elapsedRealtimeNanos())));
                }

                @Override
                public void onFailure(int errorCode) {
                    callback.onFailure(errorCode);
                }
            });
        }
    }

    @Implements(value = Bitmap.class, isInAndroidSdk = false)
    public static class ShadowHardwareBitmap extends ShadowLegacyBitmap {
        @Implementation(minSdk = 29)
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace colorSpace) {
            return Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
        }
    }
}
