/*
 * Wraps a JavaScript object so Java code can read its properties, set them, and call its methods.
 * Every operation first goes through obj(), which rejects a released handle and checks the calling
 * thread. It then runs the Javet work inside v8.call, converting values with v8.toJava and
 * v8.toJavet. Arguments converted from a V8Array by javetArgs are closed in a finally block after
 * each call, even when the call throws. The nested Undefined class models JS undefined: it has no
 * Javet value, ignores release and setWeak, and throws on any property access.
 */
package org.lormerex.autojspro.v8.j2v8;

import com.caoccao.javet.interop.callback.JavetCallbackContext;
import com.caoccao.javet.values.reference.IV8ValueFunction;
import com.caoccao.javet.values.reference.IV8ValueObject;
import com.caoccao.javet.values.reference.IV8ValueReference;

/**
 * A handle on a JavaScript object. get() gives Integer, Double, Boolean, String, null, the
 * undefined value, or a new handle (V8Object, V8Array, V8Function) that the caller releases.
 */
public class V8Object extends V8Value {

    /** A new empty object of the runtime. */
    public V8Object(V8 v8) {
        // With a null runtime, newObject is not called, and init receives a null value.
        this(v8, v8 == null ? null : v8.newObject());
    }

    V8Object(V8 v8, IV8ValueReference value) {
        init(v8, value);
    }

    /**
     * Leaves v8 and value null; Undefined uses this path and never calls init.
     */
    protected V8Object() {
    }

    IV8ValueObject obj() {
        // The released check comes first, so a released handle fails with "Object released" before
        // the thread is checked.
        checkReleased();
        v8.checkThread();
        return (IV8ValueObject) value;
    }

    @Override
    public int getV8Type() {
        return V8_OBJECT;
    }

    public Object get(String key) {
        IV8ValueObject o = obj();
        // The object is fetched and checked on the caller's thread before v8.call runs the lambda
        // that reads the key.
        return v8.toJava(v8.call(() -> o.get(key)));
    }

    public V8Object getObject(String key) {
        return V8.asObject(get(key), key);
    }

    public V8Object add(String key, int value) {
        return set(key, value);
    }

    public V8Object add(String key, double value) {
        return set(key, value);
    }

    public V8Object add(String key, boolean value) {
        return set(key, value);
    }

    public V8Object add(String key, String value) {
        return set(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return set(key, value);
    }

    public V8Object addNull(String key) {
        return set(key, null);
    }

    public V8Object addUndefined(String key) {
        return set(key, V8.getUndefined());
    }

    /**
     * Every add overload and addNull/addUndefined end here; the value is boxed and mapped by
     * v8.toJavet, and returning this lets calls chain, e.g. obj.add("a", 1).add("b", true).
     */
    private V8Object set(String key, Object value) {
        IV8ValueObject o = obj();
        v8.call(() -> o.set(key, v8.toJavet(value)));
        return this;
    }

    /** Adds a JS function named {@code name} that calls the callback and returns its result. */
    public V8Object registerJavaMethod(JavaCallback callback, String name) {
        return register(name, callback::invoke);
    }

    /** Adds a JS function named {@code name} that calls the callback and returns undefined. */
    public V8Object registerJavaMethod(JavaVoidCallback callback, String name) {
        // The void callback is wrapped so that the JS function always returns undefined.
        return register(name, (r, p) -> {
            callback.invoke(r, p);
            return V8.getUndefined();
        });
    }

    private V8Object register(String name, JavaCallback callback) {
        IV8ValueObject o = obj();
        // The callback context is built outside v8.call; only the function creation and the
        // property store run inside it.
        JavetCallbackContext context = v8.callbackContext(name, callback);
        v8.call(() -> {
            // The try-with-resources closes this temporary function handle once it has been stored
            // on o under name.
            try (IV8ValueFunction f = v8.rt.createV8ValueFunction(context)) {
                return o.set(name, f);
            }
        });
        return this;
    }

    /** Calls this[name](...parameters); parameters may be null. */
    public Object executeFunction(String name, V8Array parameters) {
        IV8ValueObject o = obj();
        // Arguments are converted before the try, so a failed conversion leaves nothing for the
        // finally block to close.
        com.caoccao.javet.values.V8Value[] args = V8Array.javetArgs(parameters);
        try {
            return v8.toJava(v8.call(() -> o.invoke(name, args)));
        } finally {
            V8.closeAll(args);
        }
    }

    public V8Object executeObjectFunction(String name, V8Array parameters) {
        Object result = executeFunction(name, parameters);
        // JS null passes as a null V8Object; a non-object result such as 5 or "x" throws
        // V8ResultUndefined with the message "name() did not return an object".
        if (result == null || result instanceof V8Object) {
            return (V8Object) result;
        }
        throw new V8ResultUndefined(name + "() did not return an object");
    }

    public void executeVoidFunction(String name, V8Array parameters) {
        // The result is never returned; it goes straight to V8.releaseValue.
        V8.releaseValue(executeFunction(name, parameters));
    }

    public String executeStringFunction(String name, V8Array parameters) {
        return V8.as(executeFunction(name, parameters), String.class, name + "()");
    }

    /** The JS undefined value; releasing it does nothing. */
    static final class Undefined extends V8Object {
        Undefined() {
            // Handles from init start at 1, because incrementAndGet runs on 0, so 0 never matches
            // a real handle.
            objectHandle = 0;
        }

        @Override
        public boolean isUndefined() {
            return true;
        }

        @Override
        public int getV8Type() {
            return UNDEFINED;
        }

        @Override
        public boolean isReleased() {
            // Undefined never reports itself as released, so it stays usable wherever isReleased
            // is checked.
            return false;
        }

        @Override
        public void release() {
        }

        @Override
        public void setWeak() {
        }

        @Override
        public String toString() {
            return "undefined";
        }

        @Override
        IV8ValueObject obj() {
            // Any get, add, register or execute call on undefined throws here, before it reaches
            // the runtime.
            throw new UnsupportedOperationException("undefined has no properties");
        }
    }
}
