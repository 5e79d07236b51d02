package events;

import org.lormerex.autojspro.v8.util.V8Promise;

/**
 * Settles a V8Promise on the runtime thread: kind 0 rejects with value, kind 1 resolves with it.
 */
public final class SettlePromiseTask implements Runnable {
    public final V8Promise promise;
    public final Object value;
    public final int kind;

    public SettlePromiseTask(V8Promise promise, Object value, int kind) {
        this.promise = promise;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            V8Promise.dispatchReject(promise, value);
        } else {
            V8Promise.dispatchResolve(promise, value);
        }
    }
}
