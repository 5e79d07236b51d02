package org.lormerex.autojspro.v8.j2v8;

/**
 * Told of every handle a runtime hands out and of every handle released.
 */
public interface ReferenceHandler {
    void v8HandleCreated(V8Value value);

    void v8HandleDisposed(V8Value value);
}
