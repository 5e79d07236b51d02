/*
 * Links a Java-side promise to a PlutoV8Runtime. Resolve and reject hand a SettlePromiseTask to
 * the runtime, and dispatchResolve or dispatchReject then convert the value with the runtime's
 * converter, store it and call any registered callback. Because onResolve and onReject also
 * deliver a value that is already stored, a callback registered after settling still fires. A
 * keep-running promise holds an id in the runtime's handle registry until it settles.
 */
package org.lormerex.autojspro.v8.util;

import app.js.PlutoV8Runtime;
import app.js.TimerTask;

import androidx.annotation.Keep;

import events.SettlePromiseTask;

import promise.Promise;

import java.util.Objects;

@Keep
public final class V8Promise implements Promise {
    /**
     * Marks "not settled yet", so a settled result or error of null stays distinguishable from no
     * value.
     */
    private static final Object UNSET = new Object();

    private volatile Object mError;
    private volatile Object mResult;

    private final PlutoV8Runtime runtime;
    private volatile Callback mResolveCallback;
    private volatile Callback mRejectCallback;
    private final boolean keepRunning;
    /**
     * Registry id held while a keep-running promise is unsettled; null when keepRunning is false.
     */
    private final Integer keepRunningId;

    public V8Promise(PlutoV8Runtime runtime, boolean keepRunning) {
        Objects.requireNonNull(runtime, "runtime");
        this.runtime = runtime;
        this.keepRunning = keepRunning;
        this.mResult = UNSET;
        this.mError = UNSET;
        Integer id;
        if (keepRunning) {
            // Registers a keep-running id; the first active id notifies the runtime.
            PlutoV8Runtime.HandleRegistry registry = runtime.handleIds;
            int newId;
            boolean first;
            // The id is allocated and the single-entry check is made under one lock, so only one
            // concurrent constructor sees first as true. For example, with ids 3 and 4 pending, a
            // new promise takes 5 and first is false.
            synchronized (registry) {
                newId = registry.nextId;
                registry.nextId = newId + 1;
                registry.pendingIds.add(newId);
                first = registry.pendingIds.size() == 1;
            }

            if (first) {
                PlutoV8Runtime owner = registry.runtime;
                // Posted outside the lock; the 1 pairs with the 0 posted by cancelKeepRunning when
                // the last id leaves.
                owner.runOrPost(new TimerTask(registry, owner, 1));
            }
            id = newId;
        } else {
            id = null;
        }

        this.keepRunningId = id;
    }

    public V8Promise(PlutoV8Runtime runtime) {
        this(runtime, false);
    }

    private final void cancelKeepRunning() {
        Integer id = this.keepRunningId;
        if (id != null) {
            int value = id;
            PlutoV8Runtime.HandleRegistry registry = this.runtime.handleIds;
            boolean lastRemoved;
            synchronized (registry) {
                // remove returns false for an id that is already gone, so settling the same
                // promise twice cannot post the empty-registry task a second time.
                lastRemoved = registry.pendingIds.remove(Integer.valueOf(value)) && registry.pendingIds.isEmpty();
            }

            if (lastRemoved) {
                PlutoV8Runtime owner = registry.runtime;
                owner.runOrPost(new TimerTask(registry, owner, 0));
            }
        }
    }

    private static final void rejectWith(V8Promise promise, Object value) {
        // The id is released before the value is stored, so the registry drops it even if a later
        // step throws.
        promise.cancelKeepRunning();
        promise.mError = promise.runtime.converter.convert(value);
        Callback callback = promise.mRejectCallback;
        if (callback != null) {
            callback.call(promise.mError);
        }
    }

    private static final void resolveWith(V8Promise promise, Object value) {
        promise.cancelKeepRunning();
        promise.mResult = promise.runtime.converter.convert(value);
        Callback callback = promise.mResolveCallback;
        if (callback != null) {
            callback.call(promise.mResult);
        }
    }

    // Entry points used by the tasks posted from resolve and reject.
    public static void dispatchResolve(V8Promise promise, Object value) {
        resolveWith(promise, value);
    }

    public static void dispatchReject(V8Promise promise, Object value) {
        rejectWith(promise, value);
    }

    /**
     * Replaces any earlier reject callback, and calls the new one at once if an error is already
     * stored.
     */
    public final void onReject(Callback callback) {
        Objects.requireNonNull(callback, "callback");
        this.mRejectCallback = callback;
        Object error = this.mError;
        if (error != UNSET) {
            callback.call(error);
        }
    }

    public final void onResolve(Callback callback) {
        Objects.requireNonNull(callback, "callback");
        this.mResolveCallback = callback;
        Object result = this.mResult;
        if (result != UNSET) {
            callback.call(result);
        }
    }

    public void reject(final Object value) {
        PlutoV8Runtime owner = this.runtime;
        owner.post(new SettlePromiseTask(this, value, 0));
    }

    @Override
    public void resolve(final Object value) {
        PlutoV8Runtime owner = this.runtime;
        owner.runOrPost(new SettlePromiseTask(this, value, 1));
    }

    public interface Callback {
        void call(Object value);
    }
}
