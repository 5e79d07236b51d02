package org.lormerex.autojspro.v8.j2v8;

/**
 * The JsVoidCallback that scripts call through registerJavaMethod: handle() is invoke().
 */
public interface JavaVoidCallback extends JsVoidCallback {
    void invoke(V8Object receiver, V8Array parameters);

    @Override
    default void handle(V8Object receiver, V8Array parameters) {
        invoke(receiver, parameters);
    }
}
