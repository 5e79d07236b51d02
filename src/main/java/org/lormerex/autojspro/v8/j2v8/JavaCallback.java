package org.lormerex.autojspro.v8.j2v8;

/**
 * A JsMethodCallback that throws no checked exceptions; its return value goes back to the script.
 */
public interface JavaCallback extends JsMethodCallback {
    @Override
    Object invoke(V8Object receiver, V8Array parameters);
}
