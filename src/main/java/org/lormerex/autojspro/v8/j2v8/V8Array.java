/*
 * Wraps a JavaScript array handle so Java code can read, type-check and append elements. Every
 * engine access goes through v8.call on the object from obj(). Reads pass through v8.toJava, and
 * the typed getters hand the converted value to V8.as or V8.asObject with an "[index]" label.
 * Writes convert through v8.toJavet.
 */
package org.lormerex.autojspro.v8.j2v8;

import com.caoccao.javet.values.reference.IV8ValueObject;
import com.caoccao.javet.values.reference.IV8ValueReference;

/**
 * A handle on a JavaScript array; get(i) converts like V8Object.get.
 */
public class V8Array extends V8Object {

    /** A new empty array of the runtime. */
    public V8Array(V8 v8) {
        // The new runtime array becomes the handle this object wraps.
        super(v8, v8.newArray());
    }

    V8Array(V8 v8, IV8ValueReference value) {
        super(v8, value);
    }

    /** The elements as Javet values (new handles: the caller closes them); null gives none. */
    static com.caoccao.javet.values.V8Value[] javetArgs(V8Array array) {
        if (array == null) {
            return new com.caoccao.javet.values.V8Value[0];
        }
        IV8ValueObject o = array.obj();
        // Length is read once, so n slots are filled in index order; an empty array gives a
        // zero-length result.
        int n = array.length();
        com.caoccao.javet.values.V8Value[] args = new com.caoccao.javet.values.V8Value[n];
        for (int i = 0; i < n; i++) {
            // The lambda needs a final copy because i changes each pass.
            final int index = i;
            args[i] = array.v8.call(() -> o.get(index));
        }
        return args;
    }

    @Override
    public int getV8Type() {
        return V8_ARRAY;
    }

    public int length() {
        IV8ValueObject o = obj();
        return v8.call(() -> o.getInteger("length"));
    }

    public Object get(int index) {
        IV8ValueObject o = obj();
        return v8.toJava(v8.call(() -> o.get(index)));
    }

    public V8Object getObject(int index) {
        // For index 3 the label is "[3]".
        return V8.asObject(get(index), "[" + index + "]");
    }

    public V8Array getArray(int index) {
        V8Object v = getObject(index);
        if (v == null || v instanceof V8Array) {
            return (V8Array) v;
        }
        // The fetched object is never returned here, so it is released before throwing.
        v.release();
        throw new V8ResultUndefined("[" + index + "] is not an array");
    }

    public String getString(int index) {
        return V8.as(get(index), String.class, "[" + index + "]");
    }

    public int getInteger(int index) {
        // intValue truncates, so 2.7 gives 2.
        return V8.as(get(index), Number.class, "[" + index + "]").intValue();
    }

    public double getDouble(int index) {
        return V8.as(get(index), Number.class, "[" + index + "]").doubleValue();
    }

    public boolean getBoolean(int index) {
        return V8.as(get(index), Boolean.class, "[" + index + "]");
    }

    public V8Array push(int value) {
        return pushValue(value);
    }

    public V8Array push(double value) {
        return pushValue(value);
    }

    public V8Array push(boolean value) {
        return pushValue(value);
    }

    public V8Array push(String value) {
        return pushValue(value);
    }

    public V8Array push(V8Value value) {
        return pushValue(value);
    }

    /** Java primitives (boxed), String, V8Value, the undefined value or null. */
    public V8Array push(Object value) {
        return pushValue(value);
    }

    private V8Array pushValue(Object value) {
        IV8ValueObject o = obj();
        // Setting at the current length appends: on length 3 it writes index 3, and the JavaScript
        // length becomes 4. Returning this allows chained pushes.
        v8.call(() -> o.set(o.getInteger("length"), v8.toJavet(value)));
        return this;
    }
}
