package org.lormerex.autojspro.v8.j2v8;

import com.caoccao.javet.values.reference.IV8ValueFunction;
import com.caoccao.javet.values.reference.IV8ValueReference;

/**
 * A handle on a JavaScript function.
 */
public class V8Function extends V8Object {

    /** A new JS function that calls the Java callback (receiver, arguments) and returns its result. */
    public V8Function(V8 v8, JavaCallback callback) {
        super(v8, v8.newFunction(callback));
    }

    V8Function(V8 v8, IV8ValueReference value) {
        super(v8, value);
    }

    @Override
    public int getV8Type() {
        return V8_FUNCTION;
    }

    /**
     * Calls the function with {@code receiver} as this (null or undefined: the global object) and
     * the elements of {@code parameters} (may be null).
     */
    public Object call(V8Object receiver, V8Array parameters) {
        IV8ValueFunction f = (IV8ValueFunction) obj();
        com.caoccao.javet.values.V8Value[] args = V8Array.javetArgs(parameters);
        try {
            return v8.toJava(v8.call(() -> {
                if (receiver == null || receiver.isUndefined()) {
                    try (com.caoccao.javet.values.V8Value global = v8.rt.getGlobalObject()) {
                        return f.call(global, args);
                    }
                }
                return f.call((com.caoccao.javet.values.V8Value) receiver.obj(), args);
            }));
        } finally {
            V8.closeAll(args);
        }
    }
}
