/*
 * Callback that receives a receiver object and an argument array and returns nothing.
 */
package org.lormerex.autojspro.v8.j2v8;

public interface JsVoidCallback {
    public void handle(V8Object receiver, V8Array parameters);
}
