package org.lormerex.autojspro.v8.j2v8;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caoccao.javet.enums.V8AwaitMode;
import com.caoccao.javet.enums.V8ValueErrorType;
import com.caoccao.javet.exceptions.BaseJavetScriptingException;
import com.caoccao.javet.exceptions.JavetException;
import com.caoccao.javet.exceptions.JavetScriptingError;
import com.caoccao.javet.exceptions.JavetTerminatedException;
import com.caoccao.javet.interop.NodeRuntime;
import com.caoccao.javet.interop.V8Host;
import com.caoccao.javet.interop.callback.IJavetDirectCallable;
import com.caoccao.javet.interop.callback.JavetCallbackContext;
import com.caoccao.javet.interop.callback.JavetCallbackType;
import com.caoccao.javet.interop.executors.IV8Executor;
import com.caoccao.javet.interop.options.NodeRuntimeOptions;
import com.caoccao.javet.values.primitive.*;
import com.caoccao.javet.values.reference.*;

import org.lormerex.autojspro.v8.util.NativeLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A Node.js runtime (Javet, Node mode) owned by the thread that created it; as a V8Object it is
 * the global object. Other threads reach it only through post()/postDelayed(), whose tasks run on
 * the runtime thread while its event loop is spun (runEventLoopNoWait/spinEventLoop/drainTasks).
 */
public class V8 extends V8Object {

    /** A message of the runtime: its level (V8 levels: 1 log, 2 debug, 4 info, 8 error,
     *  16 warning), script, text, JS stack (or the source line), line and column. */
    public static class RuntimeMessage {
        public final int level;
        public final String script;
        public final String text;
        public final String stack;
        public final int line;
        public final int column;

        public RuntimeMessage(int level, String script, String text, String stack, int line, int column) {
            this.level = level;
            this.script = script;
            this.text = text;
            this.stack = stack;
            this.line = line;
            this.column = column;
        }
    }

    /** Receives the runtime's messages; uncaught script errors arrive with level 8. */
    public interface MessageListener {
        void onMessage(RuntimeMessage message);
    }

    /** Receives errors thrown by tasks run from the runtime's queue. */
    public interface ErrorListener {
        void onError(Throwable error);
    }

    /** Told by startNodeJS when process and require exist (before the main script) and after it loaded. */
    public interface StartCallback {
        /** process and require belong to the callback, which releases them. */
        void onStart(V8Object process, V8Function require);

        void onLoaded(V8Object process, V8Function require);
    }

    static {
        // A script terminated inside a loop callback (a timer's, say) leaves that callback's async
        // context on Node's stack; with these checks on, Node aborts the whole process on it.
        if (!NodeRuntimeOptions.NODE_FLAGS.isSealed()) {
            NodeRuntimeOptions.NODE_FLAGS.setCustomFlags(new String[]{"--no-force-async-hooks-checks"});
        }
    }

    private static final V8Object UNDEFINED = new Undefined();
    private static final Map<Long, V8> runtimes = new ConcurrentHashMap<>();
    private static final AtomicLong ptrs = new AtomicLong();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "V8-postDelayed");
        t.setDaemon(true);
        return t;
    });
    /** DNS servers for Node's resolver, set by PlutoJS.initAres (empty: the system default). */
    public static volatile List<String> dnsServers = new ArrayList<>();

    final NodeRuntime rt;
    private final long ptr = ptrs.incrementAndGet();
    private final String scriptPath;
    private Thread thread = Thread.currentThread();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final AtomicInteger keepAlive = new AtomicInteger();
    private final List<ReferenceHandler> referenceHandlers = new ArrayList<>();
    public final Map<Long, V8Value> v8WeakReferences = new HashMap<>();
    private volatile boolean invalid;
    private volatile boolean runtimeReleased;
    private volatile boolean exited;
    private int exitCode;
    private volatile Runnable looperTask;
    private volatile Handler looperHandler;
    private MessageListener messageListener;
    private ErrorListener errorListener;
    private IV8ValueObject weakRegistry;

    public V8(String globalAlias, String scriptPath, String[] execArgv) {
        this.scriptPath = scriptPath;
        List<String> flags = new ArrayList<>();
        if (execArgv != null) {
            for (String arg : execArgv) {
                // the inspector is not available in an embedded runtime
                if (arg.startsWith("--") && !arg.startsWith("--inspect")) {
                    flags.add(arg);
                }
            }
        }
        NodeRuntimeOptions options = new NodeRuntimeOptions();
        options.setConsoleArguments(flags.toArray(new String[0]));
        try {
            rt = V8Host.getNodeInstance().createV8Runtime(options);
            init(this, rt.getGlobalObject());
        } catch (JavetException e) {
            throw new V8RuntimeException("Cannot create the Node.js runtime: " + e.getMessage());
        }
        runtimes.put(ptr, this);
        if (globalAlias != null && !globalAlias.equals("globalThis")) {
            executeVoidScript("globalThis[" + quote(globalAlias) + "] = globalThis");
        }
        // Node's exit would end the whole JVM: process.exit() ends this runtime instead.
        com.caoccao.javet.values.V8Value[] hooks = new com.caoccao.javet.values.V8Value[4];
        try {
            hooks[0] = rt.createV8ValueFunction(callbackContext("reallyExit", (r, p) -> {
                exited = true;
                exitCode = p.length() > 0 && p.get(0) instanceof Number ? ((Number) p.get(0)).intValue() : 0;
                stop();
                return UNDEFINED;
            }));
            hooks[1] = rt.createV8ValueFunction(callbackContext("message", (r, p) -> {
                message(p.getInteger(0), p.getString(1), p.getString(2), p.getString(3), p.getInteger(4), p.getInteger(5));
                return UNDEFINED;
            }));
            hooks[2] = rt.createV8ValueFunction(callbackContext("weakReleased", (r, p) -> {
                weakReferenceReleased((long) p.getDouble(0));
                return UNDEFINED;
            }));
            hooks[3] = rt.createV8ValueFunction(callbackContext("log", (r, p) -> {
                NativeLogger.log(p.getInteger(0), p.getString(1));
                return UNDEFINED;
            }));
            try (IV8ValueFunction setup = rt.getExecutor(
                    "(function (reallyExit, message, weakReleased, log) {\n" +
                    "  process.reallyExit = reallyExit;\n" +
                    "  const pos = (e) => {\n" +
                    "    const m = /\\(?([^()\\s]+):(\\d+):(\\d+)\\)?\\s*$/m.exec(String(e && e.stack).split('\\n')[1] || '');\n" +
                    "    return m ? [m[1], +m[2], +m[3]] : ['', 0, 0];\n" +
                    "  };\n" +
                    "  process.on('uncaughtException', (e) => {\n" +
                    "    const [file, line, col] = pos(e);\n" +
                    "    message(8, file, String(e && e.message !== undefined ? e.message : e), String(e && e.stack || e), line, col);\n" +
                    "    process.exit(process.exitCode || 1);\n" +
                    "  });\n" +
                    "  process.on('warning', (w) => {\n" +
                    "    const [file, line, col] = pos(w);\n" +
                    "    message(16, file, String(w.message), String(w.stack), line, col);\n" +
                    "  });\n" +
                    "  const hook = (stream, priority) => {\n" +
                    "    let buf = '';\n" +
                    "    stream.write = function (chunk, encoding, cb) {\n" +
                    "      buf += typeof chunk === 'string' ? chunk : Buffer.from(chunk).toString(typeof encoding === 'string' ? encoding : 'utf8');\n" +
                    "      let i;\n" +
                    "      while ((i = buf.indexOf('\\n')) >= 0) {\n" +
                    "        log(priority, buf.substring(0, i));\n" +
                    "        buf = buf.substring(i + 1);\n" +
                    "      }\n" +
                    "      const done = typeof encoding === 'function' ? encoding : cb;\n" +
                    "      if (done) {\n" +
                    "        process.nextTick(done);\n" +
                    "      }\n" +
                    "      return true;\n" +
                    "    };\n" +
                    "  };\n" +
                    "  hook(process.stdout, 4);\n" +
                    "  hook(process.stderr, 6);\n" +
                    "  return new FinalizationRegistry((handle) => weakReleased(handle));\n" +
                    "})").execute()) {
                weakRegistry = setup.call(null, hooks[0], hooks[1], hooks[2], hooks[3]);
            }
        } catch (JavetException e) {
            throw convert(e);
        } finally {
            closeAll(hooks);
        }
    }

    public static V8Object getUndefined() {
        return UNDEFINED;
    }

    /** The runtime behind a pointer from getV8RuntimePtr(), or null once it was released. */
    public static V8 fromPtr(long ptr) {
        return runtimes.get(ptr);
    }

    public long getV8RuntimePtr() {
        return ptr;
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    void message(int level, String script, String text, String stack, int line, int column) {
        MessageListener listener = messageListener;
        if (listener != null) {
            listener.onMessage(new RuntimeMessage(level, script, text, stack, line, column));
        } else if (level == 8 && errorListener != null) {
            errorListener.onError(new V8ScriptException(text, script, line, column, null, stack));
        } else {
            NativeLogger.log(level == 8 ? Log.ERROR : level == 16 ? Log.WARN : Log.INFO, text + " (" + script + ":" + line + ":" + column + ")\n" + stack);
        }
    }

    // region Threads and tasks

    public void checkThread() {
        if (runtimeReleased) {
            throw new DeadRuntimeException("Runtime released");
        }
        if (thread != Thread.currentThread()) {
            throw new Error("Invalid V8 thread access: current thread is " + Thread.currentThread() + " while the runtime belongs to " + thread);
        }
    }

    /** Makes the calling thread the runtime's thread (V8Locker). */
    public void acquireLock(long runtimePtr) {
        thread = Thread.currentThread();
    }

    public void releaseLock(long runtimePtr) {
    }

    /** No posts are accepted from now on. */
    public void setInvalid() {
        invalid = true;
    }

    public boolean post(Runnable task) {
        return post(task, true);
    }

    /**
     * Queues {@code task} for the runtime thread from any thread; with {@code keepAlive} the event
     * loop counts as alive until it ran. False once the runtime is invalid or released.
     */
    public boolean post(Runnable task, Boolean keepAlive) {
        if (invalid || runtimeReleased) {
            return false;
        }
        boolean ref = keepAlive == null || keepAlive;
        if (ref) {
            this.keepAlive.incrementAndGet();
        }
        tasks.add(ref ? () -> {
            this.keepAlive.decrementAndGet();
            task.run();
        } : task);
        wake();
        return true;
    }

    public boolean postDelayed(Runnable task, long delayMillis, boolean keepAlive) {
        if (invalid || runtimeReleased) {
            return false;
        }
        if (keepAlive) {
            this.keepAlive.incrementAndGet();
        }
        timer.schedule(() -> {
            if (keepAlive) {
                this.keepAlive.decrementAndGet();
            }
            post(task, keepAlive);
        }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        return true;
    }

    /** Runs at once on the runtime thread, otherwise posts. */
    public void runOrPost(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            post(task);
        }
    }

    private void wake() {
        Runnable task = looperTask;
        Handler handler = looperHandler;
        if (task != null) {
            if (handler != null) {
                handler.removeCallbacks(task);
                handler.post(task);
            } else {
                task.run();
            }
        }
    }

    /** While registered, every post also hands {@code task} to the registering thread's Looper. */
    public void registerWithLooper(Runnable task) {
        Looper looper = Looper.myLooper();
        looperHandler = looper == null ? null : new Handler(looper);
        looperTask = task;
    }

    public void unregisterFromLooper() {
        Handler handler = looperHandler;
        if (handler != null && looperTask != null) {
            handler.removeCallbacks(looperTask);
        }
        looperTask = null;
        looperHandler = null;
    }

    /** Runs the queued tasks; true if any ran. */
    public boolean drainTasks() {
        checkThread();
        boolean ran = false;
        Runnable task;
        while (!runtimeReleased && (task = tasks.poll()) != null) {
            ran = true;
            runTask(task);
        }
        return ran;
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            if (errorListener == null || e instanceof Error && !(e instanceof AssertionError)) {
                throw e;
            }
            errorListener.onError(e);
        }
    }

    /** One non-blocking turn of the event loop and the task queue; true while work remains. */
    public boolean runEventLoopNoWait() {
        drainTasks();
        if (exited || runtimeReleased) {
            return false;
        }
        boolean alive = awaitLoop(V8AwaitMode.RunNoWait);
        drainTasks();
        return !exited && (alive || keepAlive.get() > 0 || !tasks.isEmpty());
    }

    /**
     * Runs the loop until there is nothing left for a short while; when it ran dry, emits
     * beforeExit and, if that revives nothing, exit. False once the process has ended.
     */
    public boolean spinEventLoop() {
        if (runEventLoopNoWait()) {
            // wait a little for posted tasks instead of spinning hot
            try {
                Runnable task = tasks.poll(2, TimeUnit.MILLISECONDS);
                if (task != null) {
                    runTask(task);
                    drainTasks();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return !exited;
        }
        if (exited || runtimeReleased) {
            return false;
        }
        if (emitProcessBeforeExit()) {
            return true;
        }
        emitProcessExit();
        return false;
    }

    /** Emits process 'beforeExit'; true if that gave the loop new work. */
    public boolean emitProcessBeforeExit() {
        if (exited) {
            return false;
        }
        executeVoidScript("process.emit('beforeExit', process.exitCode || 0)");
        return runEventLoopNoWait();
    }

    /** Emits process 'exit' once; later calls do nothing. */
    public int emitProcessExit() {
        if (!exited) {
            executeVoidScript("process._exiting = true;\nprocess.emit('exit', process.exitCode || 0);");
            exitCode = executeIntegerScript("process.exitCode || 0");
            exited = true;
        }
        return exitCode;
    }

    /**
     * Milliseconds until the loop should run again: 1 with tasks queued, else 10 (a poll); -1
     * once the process has exited or the runtime is released.
     */
    public int backendTimeout() {
        if (exited || runtimeReleased) {
            return -1;
        }
        return tasks.isEmpty() ? 10 : 1;
    }

    private boolean awaitLoop(V8AwaitMode mode) {
        checkThread();
        try {
            return rt.await(mode);
        } catch (RuntimeException e) {
            if (exited) {
                return false;
            }
            throw e;
        }
    }

    /** Stops the running script; callable from any thread. */
    public void terminateExecution() {
        if (!runtimeReleased) {
            stop();
        }
    }

    /**
     * Ends the process: the loop stops and the running JS is terminated, also inside a loop
     * callback (safe with the async hook checks off, see the static block).
     */
    private void stop() {
        exited = true;
        rt.terminateExecution();
    }

    // endregion

    // region Scripts

    /**
     * Brings Node up: calls callback.onStart(process, require) (set NODE_PATH, cwd, ... there),
     * runs the main script {@code scriptPath} as CommonJS main module, then calls onLoaded.
     * A synchronous script error is thrown as V8ScriptException.
     */
    public void startNodeJS(StartCallback callback) {
        checkThread();
        V8Object process = getObject("process");
        V8Function require = (V8Function) getObject("require");
        if (!dnsServers.isEmpty()) {
            StringBuilder sb = new StringBuilder("require('dns').setServers([");
            for (String s : dnsServers) {
                sb.append(quote(s)).append(',');
            }
            try {
                executeVoidScript(sb.append("])").toString());
            } catch (RuntimeException e) {
                NativeLogger.log(Log.WARN, "DNS servers not set: " + e.getMessage());
            }
        }
        callback.onStart(process, require);
        if (scriptPath != null && !scriptPath.isEmpty()) {
            executeVoidScript("(function (file) {\n" +
                    "  const Module = require('module');\n" +
                    "  Module._initPaths();\n" +
                    "  process.argv[1] = file;\n" +
                    "  Module._load(file, null, true);\n" +
                    "})(" + quote(scriptPath) + ")", scriptPath, 0);
        }
        if (!exited) {
            callback.onLoaded(process, require);
        }
    }

    /**
     * Calls emitter(eventName, ...args) with each JSON string parsed (nothing happens without an
     * emitter).
     */
    public void emitJson(V8Function emitter, String eventName, String[] json) {
        checkThread();
        if (emitter == null) {
            return;
        }
        V8Array args = new V8Array(this);
        try {
            args.push(eventName);
            for (String s : json) {
                try (IV8ValueObject jsonObject = rt.getGlobalObject().get("JSON");
                     com.caoccao.javet.values.V8Value parsed = jsonObject.invoke("parse", s)) {
                    args.obj().set(args.length(), parsed);
                }
            }
            releaseValue(emitter.call(null, args));
        } catch (JavetException e) {
            throw convert(e);
        } finally {
            args.release();
        }
    }

    public Object executeScript(String script) {
        return executeScript(script, null, 0);
    }

    public Object executeScript(String script, String scriptName, int lineNumber) {
        checkThread();
        IV8Executor executor = rt.getExecutor(script);
        if (scriptName != null) {
            executor.getV8ScriptOrigin().setResourceName(scriptName).setResourceLineOffset(lineNumber);
        }
        return toJava(call(executor::execute));
    }

    public void executeVoidScript(String script) {
        releaseValue(executeScript(script));
    }

    public void executeVoidScript(String script, String scriptName, int lineNumber) {
        releaseValue(executeScript(script, scriptName, lineNumber));
    }

    public int executeIntegerScript(String script) {
        return as(executeScript(script), Number.class, "script result").intValue();
    }

    public V8Object executeObjectScript(String script) {
        return executeObjectScript(script, null, 0);
    }

    public V8Object executeObjectScript(String script, String scriptName, int lineNumber) {
        Object result = executeScript(script, scriptName, lineNumber);
        if (result == null || result instanceof V8Object) {
            return (V8Object) result;
        }
        throw new V8ResultUndefined("script result is not an object");
    }

    // endregion

    // region Handles

    public void addReferenceHandler(ReferenceHandler handler) {
        referenceHandlers.add(0, handler);
    }

    /** Set while handlers hear of a handle: handles they create meanwhile are not reported. */
    private boolean reportingHandle;

    void handleCreated(V8Value value) {
        if (reportingHandle) {
            return;
        }
        reportingHandle = true;
        try {
            for (ReferenceHandler h : referenceHandlers) {
                h.v8HandleCreated(value);
            }
        } finally {
            reportingHandle = false;
        }
    }

    void handleDisposed(V8Value value) {
        for (ReferenceHandler h : referenceHandlers) {
            h.v8HandleDisposed(value);
        }
    }

    /**
     * Makes the handle {@code objectHandle} (in v8WeakReferences) weak and has the JS garbage
     * collector report its object through weakReferenceReleased.
     */
    public void setWeak(long runtimePtr, long objectHandle) {
        V8Value value = v8WeakReferences.get(objectHandle);
        if (value == null || value.value == null) {
            return;
        }
        call(() -> {
            weakRegistry.invoke("register", value.value, (double) objectHandle);
            value.value.setWeak();
            return null;
        });
    }

    /** The JS object of a weak handle was collected. */
    public void weakReferenceReleased(long objectHandle) {
        V8Value value = v8WeakReferences.remove(objectHandle);
        if (value != null) {
            value.markReleased();
        }
    }

    @Override
    public boolean isReleased() {
        return runtimeReleased;
    }

    @Override
    public void release() {
        release(true);
    }

    /** Frees the runtime and everything it holds; reportLeaks is for subclasses that track handles. */
    public void release(boolean reportLeaks) {
        if (runtimeReleased) {
            return;
        }
        checkThread();
        invalid = true;
        unregisterFromLooper();
        try {
            if (weakRegistry != null) {
                weakRegistry.close();
            }
            value.close();
            restoreWorkingDirectory();
            rt.setStopping(true);
            rt.close();
        } catch (JavetException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            runtimeReleased = true;
            released = true;
            runtimes.remove(ptr);
            tasks.clear();
        }
    }

    /**
     * Node's working directory is the whole process's: a script's chdir ends with its runtime, and
     * the process goes back to the directory it started in, so that a later runtime does not start
     * in a directory deleted meanwhile (Node cannot start there).
     */
    private void restoreWorkingDirectory() {
        try {
            if (rt.isInUse() || rt.isDead()) {
                return;
            }
            if (rt.isExecutionTerminating()) {
                rt.cancelTerminateExecution();
            }
            rt.getExecutor("process.chdir(" + quote(System.getProperty("user.dir")) + ")").executeVoid();
        } catch (Exception ignored) {
            // the runtime can run nothing more
        }
    }

    @Override
    public void close() {
        release();
    }

    // endregion

    // region Conversions

    interface JavetCall<T> {
        T run() throws Exception;
    }

    /** Runs a Javet call on the runtime thread, turning its failures into J2V8 exceptions. */
    <T> T call(JavetCall<T> body) {
        checkThread();
        try {
            return body.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (JavetTerminatedException e) {
            // the process ended (process.exit, forceStop): the call ends without a result
            if (exited) {
                return null;
            }
            throw convert(e);
        } catch (Exception e) {
            throw convert(e);
        }
    }

    RuntimeException convert(Exception e) {
        if (e instanceof BaseJavetScriptingException) {
            JavetScriptingError error = ((BaseJavetScriptingException) e).getScriptingError();
            String stack = error.getStack();
            return new V8ScriptException(error.getMessage(), error.getResourceName(), error.getLineNumber(),
                    error.getStartColumn(), error.getSourceLine(), stack == null ? "" : stack);
        }
        if (exited) {
            return new V8RuntimeException("process exited with code " + exitCode);
        }
        V8RuntimeException result = new V8RuntimeException(e.getMessage());
        result.initCause(e);
        return result;
    }

    IV8ValueReference newObject() {
        return call(rt::createV8ValueObject);
    }

    IV8ValueReference newArray() {
        return call(rt::createV8ValueArray);
    }

    IV8ValueReference newFunction(JavaCallback callback) {
        JavetCallbackContext context = callbackContext("javaCallback", callback);
        return call(() -> rt.createV8ValueFunction(context));
    }

    /**
     * The Javet side of a Java callback: receiver and arguments as a V8Object and a V8Array
     * (released afterwards), the result converted back; a Java exception becomes a JS Error.
     */
    JavetCallbackContext callbackContext(String name, JavaCallback callback) {
        return new JavetCallbackContext(name, JavetCallbackType.DirectCallThisAndResult,
                (IJavetDirectCallable.ThisAndResult<Exception>) (thisObject, args) -> {
                    V8Object receiver = null;
                    V8Array parameters = null;
                    try {
                        if (thisObject instanceof IV8ValueObject) {
                            receiver = (V8Object) wrap((IV8ValueReference) thisObject);
                            receiver.owned = false;
                        }
                        IV8ValueArray array = rt.createV8ValueArray();
                        if (args != null && args.length > 0) {
                            array.push((Object[]) args);
                        }
                        parameters = new V8Array(this, array);
                        return toReturnValue(callback.invoke(receiver, parameters));
                    } catch (Throwable e) {
                        if (exited || rt.isDead()) {
                            return rt.createV8ValueUndefined();
                        }
                        String message = e instanceof V8ScriptException ? ((V8ScriptException) e).jsMessage : e.getMessage();
                        rt.throwError(V8ValueErrorType.Error, message != null ? message : e.toString());
                        return rt.createV8ValueUndefined();
                    } finally {
                        if (receiver != null) {
                            receiver.release();
                        }
                        if (parameters != null) {
                            parameters.release();
                        }
                    }
                });
    }

    private com.caoccao.javet.values.V8Value toReturnValue(Object result) throws JavetException {
        if (result instanceof V8Value && !((V8Value) result).isUndefined()) {
            V8Value v = (V8Value) result;
            if (v.isReleased()) {
                throw new V8RuntimeException("V8Value already released");
            }
            // the handle returned to the script is the callback's last use of it
            com.caoccao.javet.values.V8Value clone = ((com.caoccao.javet.values.V8Value) v.value).toClone();
            v.release();
            return clone;
        }
        Object converted = toJavet(result);
        if (converted instanceof com.caoccao.javet.values.V8Value) {
            return (com.caoccao.javet.values.V8Value) converted;
        }
        if (converted instanceof Integer) {
            return rt.createV8ValueInteger((Integer) converted);
        }
        if (converted instanceof Double) {
            return rt.createV8ValueDouble((Double) converted);
        }
        if (converted instanceof Boolean) {
            return rt.createV8ValueBoolean((Boolean) converted);
        }
        return rt.createV8ValueString((String) converted);
    }

    /** Java to what Javet accepts: Integer, Double, Boolean, String, or a Javet value. */
    Object toJavet(Object value) {
        if (value == null) {
            return rt.createV8ValueNull();
        }
        if (value instanceof V8Value) {
            V8Value v = (V8Value) value;
            if (v.isUndefined()) {
                return rt.createV8ValueUndefined();
            }
            if (v.isReleased()) {
                throw new IllegalStateException("Object released");
            }
            return v.value;
        }
        if (value instanceof Integer || value instanceof Double || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Long) {
            long l = (Long) value;
            return l == (int) l ? (Object) (int) l : (Object) (double) l;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
    }

    /** Javet to Java; a reference becomes a new handle that owns {@code value}. */
    Object toJava(com.caoccao.javet.values.V8Value value) {
        if (value == null || value instanceof V8ValueNull) {
            return null;
        }
        if (value instanceof V8ValueUndefined) {
            return UNDEFINED;
        }
        if (value instanceof V8ValueInteger) {
            return ((V8ValueInteger) value).getValue();
        }
        if (value instanceof V8ValueDouble) {
            double d = ((V8ValueDouble) value).getValue();
            return d == (int) d && !(d == 0 && 1 / d < 0) ? (Object) (int) d : (Object) d;
        }
        if (value instanceof V8ValueBoolean) {
            return ((V8ValueBoolean) value).getValue();
        }
        if (value instanceof V8ValueString) {
            return ((V8ValueString) value).getValue();
        }
        if (value instanceof V8ValueLong) {
            return ((V8ValueLong) value).getValue().doubleValue();
        }
        if (value instanceof IV8ValueReference) {
            return wrap((IV8ValueReference) value);
        }
        return value.toString();
    }

    private V8Value wrap(IV8ValueReference value) {
        if (value instanceof IV8ValueFunction) {
            return new V8Function(this, value);
        }
        if (value instanceof IV8ValueArray) {
            return new V8Array(this, value);
        }
        if (value instanceof IV8ValueTypedArray) {
            return new V8TypedArray(this, value);
        }
        if (value instanceof V8ValueArrayBuffer) {
            return new V8ArrayBuffer(this, value);
        }
        return new V8Object(this, value);
    }

    static V8Object asObject(Object value, String what) {
        if (value == null || value == UNDEFINED) {
            return null;
        }
        if (value instanceof V8Object) {
            return (V8Object) value;
        }
        throw new V8ResultUndefined(what + " is not an object");
    }

    static <T> T as(Object value, Class<T> type, String what) {
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        releaseValue(value);
        throw new V8ResultUndefined(what + " is " + (value == null ? "null" : value == UNDEFINED ? "undefined" : "not a " + type.getSimpleName()));
    }

    static void releaseValue(Object value) {
        if (value instanceof V8Value) {
            ((V8Value) value).release();
        }
    }

    static void closeAll(com.caoccao.javet.values.V8Value[] values) {
        for (com.caoccao.javet.values.V8Value v : values) {
            if (v != null) {
                try {
                    v.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    // endregion
}
