package org.lormerex.autojspro.v8.j2v8;

/**
 * Thrown where a value was required and the script gave undefined.
 */
public class V8ResultUndefined extends V8RuntimeException {
    public V8ResultUndefined(String message) {
        super(message);
    }
}
