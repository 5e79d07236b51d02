/*
 * Routes notification broadcasts to script handlers through a static registry keyed by a random
 * id. A script registers its handler on its own thread and gets the id back, and broadcasts carry
 * that id as the "id" extra. The matching handler then runs on the owning runtime's thread.
 */
package org.lormerex.autojspro.v8.api.app;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import android.util.Pair;

import com.pridavo.lormerex.core.content.BroadcastReceiverInterface;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8;

@Keep
public final class NotificationBroadcastReceiver extends android.content.BroadcastReceiver {
    /**
     * A concurrent map, because registering and unregistering happen on script threads while
     * receiving happens elsewhere.
     */
    private static final ConcurrentHashMap<String, Pair<WeakReference<PlutoJS>, BroadcastReceiverInterface>> registry;

    static {
        registry = new ConcurrentHashMap<>();
    }

    public static final String register(final BroadcastReceiverInterface cb) {
        // register must be called on a thread with an attached PlutoJS, otherwise it throws
        // IllegalStateException.
        final PlutoJS plutoJS = PlutoJS.current.get();
        if (plutoJS == null) {
            throw new IllegalStateException("no plutojs instance attached to " + Thread.currentThread());
        }
        final WeakReference<PlutoJS> ref = new WeakReference<>(plutoJS);
        final String id = UUID.randomUUID().toString();
        // An entry stays until unregister is called, even after its PlutoJS has been collected;
        // its broadcasts are then dropped.
        NotificationBroadcastReceiver.registry.put(id, new Pair<>(ref, cb));
        return id;
    }

    public static final void unregister(final String id) {
        NotificationBroadcastReceiver.registry.remove(id);
    }

    private static final void dispatchReceive(final BroadcastReceiverInterface callback,final Context context, final Intent intent,final V8 v8) {
        callback.onReceive(context, intent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String id = intent.getStringExtra("id");

        // A broadcast without an id, or with an unknown one, is ignored.
        if (id == null) {
            return;
        }

        Pair entry = (Pair) registry.get(id);

        if (entry == null) {
            return;
        }

        WeakReference plutoJS = (WeakReference) entry.first;

        final BroadcastReceiverInterface cb = (BroadcastReceiverInterface) entry.second;

        PlutoJS pj = (PlutoJS) plutoJS.get();

        if (pj != null) {
            // The return of post is ignored, so a refused task is dropped silently without
            // unregistering anything.
            pj.post(v8 -> dispatchReceive(cb, context, intent, v8));
        }
    }
}
