package com.pridavo.lormerex.engine;

import com.pridavo.lormerex.runtime.api.Console;
import com.pridavo.lormerex.script.JavaScriptSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Common state of the JavaScript engines: arguments, tags, source, thread and the destroy
 * notification. Subclasses run the source in doExecution.
 */
public abstract class JavaScriptEngine implements ScriptEngine<JavaScriptSource> {

    protected final Map<String, Object> engineArgs;
    private final Map<String, Object> tags = new ConcurrentHashMap<>();
    private volatile Thread thread;
    private volatile JavaScriptSource source;
    private volatile boolean destroyed;
    private volatile Throwable uncaughtException;
    private OnDestroyListener onDestroyListener;
    private int id;

    public JavaScriptEngine(Map<String, Object> engineArgs) {
        this.engineArgs = engineArgs;
    }

    @Override
    public void init() {
        thread = Thread.currentThread();
    }

    /** Runs the source on the calling thread, which becomes the engine's thread. */
    @Override
    public Object execute(JavaScriptSource scriptSource) {
        beginExecution(scriptSource);
        return doExecution(scriptSource);
    }

    /** Takes the source and the calling thread as the engine's, for a run that starts now. */
    public void beginExecution(JavaScriptSource scriptSource) {
        if (destroyed) {
            throw new IllegalStateException("engine destroyed: " + this);
        }
        source = scriptSource;
        thread = Thread.currentThread();
    }

    protected abstract Object doExecution(JavaScriptSource scriptSource);

    /** Hands an event with its arguments to the script's listeners. */
    public abstract void emit(String eventName, Object... args);

    /** Like emit, with each argument given as JSON text. */
    public abstract void emitJson(String eventName, String... json);

    public abstract Console getConsole();

    @Override
    public void setTag(String key, Object tag) {
        if (tag == null) {
            tags.remove(key);
        } else {
            tags.put(key, tag);
        }
    }

    @Override
    public Object getTag(String key) {
        return tags.get(key);
    }

    @Override
    public String cwd() {
        return (String) getTag(TAG_EXECUTE_PATH);
    }

    /** Interrupts the engine's thread; subclasses also stop their script. */
    @Override
    public void forceStop() {
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    public void destroy() {
        OnDestroyListener listener;
        synchronized (this) {
            if (destroyed) {
                return;
            }
            destroyed = true;
            listener = onDestroyListener;
        }
        if (listener != null) {
            listener.onDestroy(this);
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public synchronized void setOnDestroyListener(OnDestroyListener listener) {
        if (onDestroyListener != null && listener != null) {
            throw new IllegalStateException("OnDestroyListener already set");
        }
        onDestroyListener = listener;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public JavaScriptSource getSource() {
        return source;
    }

    @Override
    public Thread getThread() {
        return thread;
    }

    @Override
    public void uncaughtException(Throwable e) {
        uncaughtException = e;
        forceStop();
    }

    @Override
    public Throwable getUncaughtException() {
        return uncaughtException;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "{id=" + id + ", source=" + source + "}";
    }
}
