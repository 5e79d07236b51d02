/*
 * Wraps a runtime ArrayBuffer as a V8Object handle that reports V8_ARRAY_BUFFER; its constructor
 * is package-private.
 */
package org.lormerex.autojspro.v8.j2v8;

import com.caoccao.javet.values.reference.IV8ValueReference;

/**
 * A handle on an ArrayBuffer.
 */
public class V8ArrayBuffer extends V8Object {
    V8ArrayBuffer(V8 v8, IV8ValueReference value) {
        super(v8, value);
    }

    @Override
    public int getV8Type() {
        return V8_ARRAY_BUFFER;
    }
}
