// A stand-in for OpenCV's Android-only org.opencv.android.Utils (not in the desktop OpenCV jar):
// only the Mat-to-Bitmap conversion the app reaches by reflection, written in Java.
package org.opencv.android;

import android.graphics.Bitmap;

import com.pridavo.lormerex.core.image.CvExt;

public final class Utils {
    private Utils() {
    }

    /**
     * Copies the pixels of the 8-bit Mat at nativeAddr (1, 3 or 4 channels, R, G, B(, A) order)
     * into bitmap, over the area both cover. With premultiplyAlpha false the Mat holds
     * premultiplied colours (as a Bitmap stores them); with true it holds straight colours.
     */
    private static void nMatToBitmap2(long nativeAddr, Bitmap bitmap, boolean premultiplyAlpha) {
        CvExt.MatPixels pixels = CvExt.MatPixels.read(nativeAddr);
        int w = Math.min(pixels.cols, bitmap.getWidth());
        int h = Math.min(pixels.rows, bitmap.getHeight());
        int[] colors = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels.argb(x, y);
                int a = c >>> 24;
                if (!premultiplyAlpha && a != 0 && a != 255) {
                    c = (a << 24) | (unpremultiply((c >> 16) & 0xff, a) << 16)
                            | (unpremultiply((c >> 8) & 0xff, a) << 8) | unpremultiply(c & 0xff, a);
                }
                colors[y * w + x] = c;
            }
        }
        bitmap.setPixels(colors, 0, w, 0, 0, w, h);
    }

    private static int unpremultiply(int value, int alpha) {
        return Math.min(255, (value * 255 + alpha / 2) / alpha);
    }
}
