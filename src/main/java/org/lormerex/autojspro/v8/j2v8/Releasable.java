package org.lormerex.autojspro.v8.j2v8;

import java.io.Closeable;

/**
 * A resource tied to a V8 runtime; close() and release() free it.
 */
public interface Releasable extends Closeable {
    void release();

    @Override
    void close();
}
