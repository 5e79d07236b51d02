/*
 * Builds a Rhino scope in init and evaluates one source in it in doExecution, both on the engine's
 * thread; execute needs init first, since evaluation runs in the scope init creates. Values put
 * before init wait in pendingValues and are copied into the scope there. events.emit from script,
 * and emit on the engine thread, dispatch at once. emit from other threads queues a task that the
 * event loop in doExecution runs inside its entered Context. The listeners map is shared by these
 * paths and guarded by its own lock.
 */
package com.pridavo.lormerex.engine;

import com.pridavo.lormerex.runtime.api.Console;
import com.pridavo.lormerex.script.JavaScriptFileSource;
import com.pridavo.lormerex.script.JavaScriptSource;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs scripts with Rhino in one scope. The scope has console (log, info, warn, error), exit()
 * and events (on, once, off, emit). After the script's top level the engine keeps serving emitted
 * events on its thread while any listener is registered, until exit() or forceStop.
 */
public class RhinoJavaScriptEngine extends JavaScriptEngine {

    /**
     * Body of a host function made by define; a null result becomes undefined in script.
     */
    private interface HostCall {
        Object call(Context cx, Object[] args);
    }

    private final Console console;
    /**
     * Event name to listener functions in registration order; every access locks the map, and
     * removeListener drops a name whose list empties, so isEmpty means no listeners.
     */
    private final Map<String, List<Function>> listeners = new HashMap<>();
    /**
     * Dispatches posted by emit from other threads; only the event loop in doExecution takes them.
     */
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    /**
     * Values put before init created the scope; init copies them in and clears the map.
     */
    private final Map<String, Object> pendingValues = new HashMap<>();
    private ScriptableObject scope;
    /**
     * Set by script exit() and by forceStop, which ScriptEngineManager.stopAll calls from its own
     * thread.
     */
    private volatile boolean exited;

    public RhinoJavaScriptEngine(Console console, Map<String, Object> engineArgs) {
        super(engineArgs);
        this.console = console;
    }

    public Scriptable getScriptable() {
        return scope;
    }

    private static Context enter() {
        Context cx = Context.enter();
        // The interpreter: no class generation, which Android cannot load.
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    /**
     * Gives the function the engine scope as parent and the function prototype, so it behaves like
     * a script function; callScope and thisObj are ignored.
     */
    private void define(Scriptable target, String name, HostCall body) {
        ScriptableObject.putProperty(target, name, new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
            @Override
            public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
                Object ret = body.call(cx, args);
                return ret == null ? Context.getUndefinedValue() : ret;
            }
        });
    }

    /**
     * Joins the arguments with single spaces after JS string conversion: console.log("n", 3)
     * prints "n 3".
     */
    private static String text(Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Context.toString(arg));
        }
        return sb.toString();
    }

    @Override
    public void init() {
        super.init();
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            NativeObject con = new NativeObject();
            ScriptableObject.putProperty(scope, "console", con);
            define(con, "log", (c, a) -> {
                console.log(text(a));
                return null;
            });
            define(con, "info", (c, a) -> {
                console.info(text(a));
                return null;
            });
            define(con, "warn", (c, a) -> {
                console.warn(text(a));
                return null;
            });
            define(con, "error", (c, a) -> {
                console.error(text(a));
                return null;
            });
            define(scope, "exit", (c, a) -> {
                exited = true;
                return null;
            });
            NativeObject events = new NativeObject();
            ScriptableObject.putProperty(scope, "events", events);
            // Returning events lets scripts chain on, once and off.
            define(events, "on", (c, a) -> {
                addListener(a, false);
                return events;
            });
            define(events, "once", (c, a) -> {
                addListener(a, true);
                return events;
            });
            define(events, "off", (c, a) -> {
                // off(name) without a function removes every listener of name; off(name, fn)
                // removes just fn.
                removeListener(Context.toString(a[0]), a.length > 1 ? a[1] : null);
                return events;
            });
            define(events, "emit", (c, a) -> {
                // Drops the event name: emit("tick", 1, 2) hands [1, 2] to the listeners and
                // returns whether any existed.
                Object[] rest = new Object[Math.max(0, a.length - 1)];
                System.arraycopy(a, 1, rest, 0, rest.length);
                return dispatch(c, Context.toString(a[0]), rest);
            });
            for (Map.Entry<String, Object> e : pendingValues.entrySet()) {
                ScriptableObject.putProperty(scope, e.getKey(), Context.javaToJS(e.getValue(), scope));
            }
            pendingValues.clear();
        } finally {
            Context.exit();
        }
    }

    private void addListener(Object[] args, boolean once) {
        String name = Context.toString(args[0]);
        Function fn = (Function) args[1];
        // A once listener is wrapped so it unregisters itself before calling fn, and stays removed
        // even if fn throws.
        Function target = !once ? fn : new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
            @Override
            public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] a) {
                removeListener(name, this);
                return fn.call(cx, callScope, thisObj, a);
            }
        };
        synchronized (listeners) {
            listeners.computeIfAbsent(name, k -> new ArrayList<>()).add(target);
        }
    }

    private void removeListener(String name, Object fn) {
        synchronized (listeners) {
            List<Function> list = listeners.get(name);
            if (list != null && fn != null) {
                list.remove(fn);
            }
            // A missing fn removes the whole name; an emptied list is dropped too, keeping
            // hasListeners exact.
            if (list == null || list.isEmpty() || fn == null) {
                listeners.remove(name);
            }
        }
    }

    private boolean hasListeners() {
        synchronized (listeners) {
            return !listeners.isEmpty();
        }
    }

    /** Calls the listeners of eventName on this thread; returns whether there were any. */
    private boolean dispatch(Context cx, String eventName, Object[] args) {
        List<Function> list;
        synchronized (listeners) {
            List<Function> l = listeners.get(eventName);
            // Copying under the lock means listeners that call on, once or off while running
            // change later rounds, not this one.
            list = l == null ? null : new ArrayList<>(l);
        }
        if (list == null) {
            return false;
        }
        Object[] jsArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            jsArgs[i] = Context.javaToJS(args[i], scope);
        }
        for (Function fn : list) {
            // Each listener gets the engine scope as scope and this; an exception stops the rest
            // of this round.
            fn.call(cx, scope, scope, jsArgs);
        }
        return true;
    }

    @Override
    protected Object doExecution(JavaScriptSource source) {
        Context cx = enter();
        try {
            // File sources are named by path so errors and stack traces point at the file.
            String name = source instanceof JavaScriptFileSource ? ((JavaScriptFileSource) source).getFile().getPath() : source.getName();
            Object result = cx.evaluateString(scope, source.getScript(), name, 1, null);
            // The event loop: serve emitted events while someone listens.
            while (!exited && hasListeners() && !isDestroyed()) {
                // The condition is checked before each take; while blocked, only a new task or
                // forceStop's interrupt wakes the loop, and an interrupt ends it.
                Runnable task;
                try {
                    task = tasks.take();
                } catch (InterruptedException e) {
                    break;
                }
                // Runs inside the Context entered above, which queued dispatches fetch through
                // getCurrentContext.
                task.run();
            }
            return Context.jsToJava(result, Object.class);
        } catch (RhinoException e) {
            // Reports the message, source, line and script stack to the engine's console, then
            // rethrows so callers still see the failure.
            console.error(e.details() + " (" + e.sourceName() + "#" + e.lineNumber() + ")\n" + e.getScriptStackTrace());
            throw e;
        } finally {
            Context.exit();
        }
    }

    @Override
    public void emit(String eventName, Object... args) {
        // Dispatches directly only on the engine thread with an entered Context; otherwise it
        // queues, so listeners run only on that thread.
        if (Thread.currentThread() == getThread() && Context.getCurrentContext() != null) {
            dispatch(Context.getCurrentContext(), eventName, args);
        } else {
            tasks.add(() -> dispatch(Context.getCurrentContext(), eventName, args));
        }
    }

    @Override
    public void emitJson(String eventName, String... json) {
        throw new UnsupportedOperationException("emitJson() is not supported by the Rhino engine, use emit()");
    }

    @Override
    public void put(String name, Object value) {
        // Before init there is no scope, so the value waits in pendingValues.
        if (scope == null) {
            pendingValues.put(name, value);
            return;
        }
        Context.enter();
        try {
            ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
        } finally {
            Context.exit();
        }
    }

    @Override
    public Console getConsole() {
        return console;
    }

    @Override
    public void forceStop() {
        // Ends the event loop after the current task; the interrupt from super wakes a blocked
        // take.
        exited = true;
        super.forceStop();
    }

    @Override
    public void destroy() {
        // Notifies the destroy listener at most once, then drops queued events and listeners so
        // hasListeners turns false.
        super.destroy();
        tasks.clear();
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
