/*
 * Lets Java method calls reach V8 objects. invokeMethod picks the JavaScript function to call,
 * either the object itself or its property named after the Java method, and callFunction converts
 * arguments, calls it, converts the result back to Java and releases every native handle it made.
 * After each call any pending task of the current thread's runtime is posted to that runtime's
 * handler.
 */
package app.js;

import android.os.Handler;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.Objects;

import app.core.ScriptException;
import app.proxy.ProxyBase;
import app.renrenor.JavaBridge;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class RenreNorProxy extends ProxyBase implements Closeable {
    public final JavaBridge renreNor;
    public final Object impl;

    /**
     * renreNor must be non-null here, although the constructor does not check it.
     */
    public static final Object callFunction(JavaBridge renreNor, V8Function func, V8Object receiver, Object[] args) {
        Objects.requireNonNull(renreNor, "renreNor");
        Objects.requireNonNull(func, "func");
        Objects.requireNonNull(receiver, "receiver");
        Object ret;
        // Null args calls the function with no parameter array; an empty array still goes through
        // toV8Array.
        if (args == null) {
            ret = func.call(receiver, null);
        } else {
            V8Array array = renreNor.toV8Array(args);
            try {
                ret = func.call(receiver, array);
            } finally {
                // Released in finally so the argument handles are freed even if the call throws.
                array.release();
            }
        }
        // The result is unwrapped first and only then released, since unwrapping reads the
        // still-live handle.
        Object unwrap = renreNor.unwrapValue(ret);
        if (ret instanceof V8Value) {
            ((V8Value) ret).release();
        }

        // Post the current runtime's pending task to its handler, if both are set.
        // After each call, any pending task of this thread's runtime is posted, so work queued
        // during the call runs on its handler.
        PlutoJS js = PlutoJS.current.get();
        if (js != null) {
            Runnable task = js.pendingTask;
            if (task != null) {
                Handler handler = js.handler;
                if (handler != null) {
                    handler.post(task);
                }
            }
        }

        return unwrap;
    }

    @Override
    public void close() {
        // Only a V8Value impl holds a native handle to close; any other impl is left untouched.
        Object impl = this.impl;
        if (impl instanceof V8Value) {
            ((V8Value) impl).close();
        }
    }

    public RenreNorProxy(JavaBridge renreNor, Object impl) {
        Objects.requireNonNull(impl, "impl");
        this.renreNor = renreNor;
        this.impl = impl;
    }

    public final Object invokeMethod(V8Object object, Method method, Object[] args) {
        Object retValue;
        // A function object is called directly, with itself as receiver, and the Java method name
        // is ignored.
        if (object instanceof V8Function) {
            retValue = callFunction(this.renreNor, (V8Function) object, object, args);
        } else {
            Object wrapped = object.get(method.getName());
            if (!(wrapped instanceof V8Function)) {
                // A missing or non-function property fails with the Java method's signature as the
                // message.
                throw new ScriptException(method.toString());
            }
            JavaBridge bridge = this.renreNor;
            final V8Function func = (V8Function) wrapped;
            try {
                retValue = RenreNorProxy.callFunction(bridge, func, object, args);
            } finally {
                ((V8Function) wrapped).release();
            }
        }
        return retValue;
    }
}
