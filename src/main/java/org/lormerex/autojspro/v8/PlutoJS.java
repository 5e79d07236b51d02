/*
 * Wraps one V8 runtime for a script: it queues work onto the runtime's thread, advances the native
 * event loop one non-blocking step at a time, and tears everything down. runEventLoop runs pending
 * work. When nothing is left, it tries a last drain, then beforeExit, then exit, and while work
 * remains it reschedules the given task after the backend timeout. post and release share the
 * instance lock and the released flag, so no task is accepted once teardown has finished. The
 * static helpers resolve a V8 from a raw pointer and treat a missing instance as no work.
 */
package org.lormerex.autojspro.v8;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Handler;

import kotlin.Unit;

import callbacks.ExitListener;

import com.pridavo.lormerex.core.console.PostRunnable;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal;
import org.lormerex.autojspro.v8.j2v8.Releasable;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;

import app.js.PlutoV8Runtime;
import app.js.Ref;

public final class PlutoJS implements Releasable {


    public interface LifecycleListener {

        void onAttach(PlutoJS plutoJS, PlutoV8Runtime runtime, V8Object process, V8Function require);

        void onDetach(PlutoJS plutoJS, PlutoV8Runtime runtime, V8Object process, V8Function require);
    }

    public static final Companion Companion = new Companion(null);

    /**
     * Holds the instance for the thread that runs its script; release clears only the calling
     * thread's slot.
     */
    public static final ThreadLocal<PlutoJS> current = new ThreadLocal<>();

    public final PlutoV8Runtime runtime;

    /**
     * Refs are held weakly so this list does not keep them alive; release nulls the value of each
     * Ref still reachable.
     */
    public final ArrayList<WeakReference<Ref<?>>> weakCallbacks;

    public Handler handler;

    public Runnable pendingTask;

    public boolean exited;

    public final AtomicInteger stopCalls;

    public boolean released;

    public Throwable error;

    public int taskCount;


    // region Lifecycle
    public V8Object process;
    public V8Function requireFunction;
    // endregion Lifecycle


    public final V8LormeRexGlobal lormeRexGlobal;


    public PlutoJS(PlutoV8Runtime runtime, String[] args) {
        this.runtime = runtime;
        this.weakCallbacks = new ArrayList<>();
        this.stopCalls = new AtomicInteger(0);
        this.lormeRexGlobal = new V8LormeRexGlobal(this);
    }

    /**
     * Refuses work once released or once the script has exited. The app BroadcastReceiver treats a false return
     * as a signal to unregister itself.
     */
    public final synchronized boolean post(ExitListener runnable){
        if(released||exited){
            return false;
        }
        return this.runtime.post(new PostRunnable(runnable,this));
    }

    // Returns 1 while the event loop is still alive, 2 once the process has exited and 3 on error.
    public int runEventLoop(Function1<Throwable, Unit> errorCallback, Handler looper, Runnable pendingTask) {
        int state = 1;

        try {
            runtime.checkThread();
            // True keeps state 1; false moves on to the exit sequence below.
            if (_runEventLoopNoWait(runtime.getV8RuntimePtr())) {
                state = 1;
            } else {
                state = 2;
            }
        } catch (Throwable e) {
            // An error from this step goes to the callback and skips both exit emissions.
            errorCallback.invoke(e);
            state = 3;
        }
        if (state == 2) {
            try {
                // A last drain may revive the loop. beforeExit is emitted only if it does not, and
                // work scheduled by a beforeExit listener also returns the state to 1.
                boolean emitBeforeExit = _drainTasks(runtime.getV8RuntimePtr());
                if (!emitBeforeExit) {
                    emitBeforeExit = _emitProcessBeforeExit(runtime.getV8RuntimePtr());
                }
                if (emitBeforeExit) {
                    state = 1;
                } else {
                    state = 2;
                }
            } catch (Throwable e) {
                state = 3;
                errorCallback.invoke(e);
            }
            if (state == 2) {
                // exit is emitted only when neither the drain nor beforeExit produced work and
                // nothing threw.
                _emitProcessExit(runtime.getV8RuntimePtr());
            }
        }
        if (state == 2) {
            // On a normal end the callback receives null, unlike the Throwable it gets on state 3.
            errorCallback.invoke(null);
        }
        if (state == 1) {
            // backendTimeout is -1 when no V8 matches the pointer, and 0 also skips rescheduling;
            // a value of 250 reposts pendingTask 250 ms later.
            int timeout = Companion.backendTimeout(Companion, runtime.getV8RuntimePtr());
            if (timeout > 0) {
                // Removing first keeps at most one copy of this runnable queued on the Handler;
                // this is the parameter, not the field of the same name.
                looper.removeCallbacks(pendingTask);
                looper.postDelayed(pendingTask, timeout);

            }
        }
        return state;
    }

    @Override
    public synchronized void release() {
        // Must run on the runtime's thread; the runtime is marked invalid before any handle is
        // closed.
        this.runtime.checkThread();
        this.runtime.setInvalid();
        for (WeakReference<Ref<?>> ref : this.weakCallbacks) {
            Ref<?> r = ref.get();
            if (r != null) {
                r.value = null;
            }
        }
        this.weakCallbacks.clear();
        // Child handles are closed before the runtime itself, and the isReleased checks let a
        // repeated call skip them.
        if (requireFunction != null) {
            if (!requireFunction.isReleased()) {
                requireFunction.close();
            }
        }

        if (process != null) {
            if (!process.isReleased()) {
                process.close();
            }
        }
        // the emitter is closed only when the global object (the bootstrap's host) is set.
        if (lormeRexGlobal.getGlobalObject() != null) {
            lormeRexGlobal.getGlobalObject().close();
            lormeRexGlobal.getV8Function().close();
        }
        if (!this.runtime.isReleased()) {
            this.runtime.close();
        }
        current.set(null);
        // released is set last, under the same lock post takes, so a concurrent post either
        // finishes before teardown starts or sees true and is refused.
        released = true;
    }

    private static final boolean _drainTasks(long runtimePtr) {
        V8 v8 = V8.fromPtr(runtimePtr);
        // The non-short-circuit | runs runEventLoopNoWait even when drainTasks already returned
        // true; the result is true if either reports work.
        return v8 != null && v8.drainTasks() | v8.runEventLoopNoWait();
    }

    private static final boolean _emitProcessBeforeExit(long runtimePtr) {
        V8 v8 = V8.fromPtr(runtimePtr);
        return v8 != null && v8.emitProcessBeforeExit();
    }

    private static final void _emitProcessExit(long runtimePtr) {
        V8 v8 = V8.fromPtr(runtimePtr);
        if (v8 != null) v8.emitProcessExit();
    }

    // Node's resolver gets the DNS servers of the active network.
    private static final void _initAres(ConnectivityManager manager) {
        // The list stays empty when the manager is null or has no link properties; addresses
        // gathered before a RuntimeException are kept.
        ArrayList<String> servers = new ArrayList<>();
        try {
            LinkProperties properties = manager == null ? null : manager.getLinkProperties(manager.getActiveNetwork());
            if (properties != null) {
                for (InetAddress address : properties.getDnsServers()) servers.add(address.getHostAddress());
            }
        } catch (RuntimeException ignored) {
            // no permission or no network: the system default stays
        }
        // Replaces the static list on the V8 class, so it applies to all instances rather than to
        // one runtime.
        V8.dnsServers = servers;
    }

    private static final void _registerWithLooper(long runtimePtr, Runnable task) {
        V8 v8 = V8.fromPtr(runtimePtr);
        if (v8 != null) v8.registerWithLooper(task);
    }

    private static final boolean _runEventLoopNoWait(long runtimePtr) {
        V8 v8 = V8.fromPtr(runtimePtr);
        return v8 != null && v8.runEventLoopNoWait();
    }

    private static final boolean _spinEventLoop(long runtimePtr) {
        V8 v8 = V8.fromPtr(runtimePtr);
        return v8 != null && v8.spinEventLoop();
    }

    private static final void _unregisterFromLooper(long runtimePtr) {
        V8 v8 = V8.fromPtr(runtimePtr);
        if (v8 != null) v8.unregisterFromLooper();
    }

    /**
     * Public entry points forward to the private helpers, each of which resolves the V8 through
     * fromPtr.
     */
    public static final void initAres(ConnectivityManager manager) {
        _initAres(manager);
    }

    public static final void registerWithLooper(long runtimePtr, Runnable task) {
        _registerWithLooper(runtimePtr, task);
    }

    public static final boolean runEventLoopNoWait(long runtimePtr) {
        return _runEventLoopNoWait(runtimePtr);
    }

    public static final boolean spinEventLoop(long runtimePtr) {
        return _spinEventLoop(runtimePtr);
    }

    public static final void unregisterFromLooper(long runtimePtr) {
        _unregisterFromLooper(runtimePtr);
    }

    @Override
    public void close() {
        release();
    }

    public final void releaseResource(Releasable releasable) {
        if (releasable != null) {
            releasable.release();
        }
    }

    /**
     * The public static backendTimeout takes the instance explicitly; runEventLoop passes the
     * Companion field itself.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}

        private final int _backendTimeout(long runtimePtr) {
            V8 v8 = V8.fromPtr(runtimePtr);
            // -1 for an unknown pointer keeps runEventLoop from rescheduling.
            return v8 == null ? -1 : v8.backendTimeout();
        }

        public static final int backendTimeout(Companion companion, long runtimePtr) {
            return companion._backendTimeout(runtimePtr);
        }
    }
}
