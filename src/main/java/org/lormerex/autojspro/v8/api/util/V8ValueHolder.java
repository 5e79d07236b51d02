/*
 * Wraps one V8Value so it can be passed around as a plain object. release forwards to the value,
 * and getValue returns the same reference afterwards.
 */
package org.lormerex.autojspro.v8.api.util;

import androidx.annotation.Keep;

import org.lormerex.autojspro.v8.j2v8.V8Value;

@Keep
public final class V8ValueHolder {
    private final V8Value value;

    public V8ValueHolder(V8Value v8Value) {
        this.value = v8Value;
    }

    public final V8Value getValue() {
        return this.value;
    }

    public final void release() {
        this.value.release();
    }
}
