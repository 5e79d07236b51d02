package com.pridavo.lormerex.core.console;

import callbacks.ExitListener;

import org.lormerex.autojspro.v8.PlutoJS;

/**
 * The runnable that PlutoJS.post queues on its runtime: runs the listener there unless the
 * PlutoJS has been released meanwhile.
 */
public final class PostRunnable implements Runnable {
    public final ExitListener listener;
    public final PlutoJS js;

    public PostRunnable(ExitListener listener, PlutoJS js) {
        this.listener = listener;
        this.js = js;
    }

    @Override
    public void run() {
        if (js.released || js.runtime.isReleased()) {
            return;
        }
        listener.onExit(js.runtime);
    }
}
