package org.lormerex.autojspro.v8.api.accessibility;

import android.accessibilityservice.GestureDescription;

import androidx.annotation.Keep;

/**
 * Script-side receiver of a dispatched gesture's outcome, wrapped by GestureResultCallback.
 */
@Keep
public interface IGestureResultCallback {
    void onCancelled(GestureDescription gesture);

    void onCompleted(GestureDescription gesture);
}
