/*
 * Adapts the platform's gesture result callback to IGestureResultCallback by forwarding both
 * outcomes. @Keep stops shrinking from removing it, and gesture dispatch requires API level 24.
 */
package org.lormerex.autojspro.v8.api.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

@Keep
@RequiresApi(api = Build.VERSION_CODES.N)
public final class GestureResultCallback extends AccessibilityService.GestureResultCallback {
    private final IGestureResultCallback callback;

    public GestureResultCallback(IGestureResultCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onCancelled(GestureDescription gesture){
        // The gesture is passed through unchanged to the wrapped callback.
        callback.onCancelled(gesture);
    }
    @Override
    public void onCompleted(GestureDescription gesture) {
        callback.onCompleted(gesture);
    }
}
