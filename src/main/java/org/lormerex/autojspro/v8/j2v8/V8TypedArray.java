package org.lormerex.autojspro.v8.j2v8;

import com.caoccao.javet.values.reference.IV8ValueReference;

/**
 * A handle on a typed array (Uint8Array, Float64Array, ...): indexed like a V8Array.
 */
public class V8TypedArray extends V8Array {
    V8TypedArray(V8 v8, IV8ValueReference value) {
        super(v8, value);
    }

    @Override
    public int getV8Type() {
        return V8_TYPED_ARRAY;
    }
}
