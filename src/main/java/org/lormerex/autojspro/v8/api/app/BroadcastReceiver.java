/*
 * A broadcast receiver that hands each broadcast to a script's handler on that script's runtime
 * thread. It unregisters itself once that runtime is gone or refuses work.
 */
package org.lormerex.autojspro.v8.api.app;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import com.pridavo.lormerex.core.content.BroadcastReceiverInterface;

import java.lang.ref.WeakReference;

import contextutil.AppHolder;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8;

@Keep
public final class BroadcastReceiver extends android.content.BroadcastReceiver {

    private final BroadcastReceiverInterface impl;

    private final WeakReference<PlutoJS> plutoJS;

    public BroadcastReceiver(BroadcastReceiverInterface impl) {
        this.impl = impl;
        // Captures the PlutoJS of the constructing thread. If that thread has none, the reference
        // holds null and the first broadcast unregisters the receiver.
        final PlutoJS current = PlutoJS.current.get();
        // A weak reference, so a registered receiver does not keep the script runtime alive.
        this.plutoJS = new WeakReference<>(current);
    }



    private static final void dispatchReceive(final BroadcastReceiver receiver,final Context context,final Intent intent,final V8 v8) {
        // The V8 argument is not used; only the handler runs.
        receiver.impl.onReceive(context, intent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final PlutoJS plutoJS = this.plutoJS.get();

        // Once the script runtime is gone or refuses new tasks, the receiver is no longer needed.
        if (!(plutoJS != null && plutoJS.post(v8 -> dispatchReceive(this, context, intent, v8)))) {
            try {
                // Unregistering a receiver that is not registered throws, which is why the call is
                // wrapped and the error only printed.
                AppHolder.Companion.getContext().unregisterReceiver(this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
