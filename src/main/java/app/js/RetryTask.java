/*
 * Re-enters the runtime's event loop with itself as the task, unless the shared flag says to stop.
 * ErrorHandler sets that same flag on the first error, which ends the retries.
 */
package app.js;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import org.lormerex.autojspro.v8.PlutoJS;

public final class RetryTask implements Runnable {
    public final Function1<Throwable, Unit> onError;
    public final Handler handler;
    public final PlutoJS js;
    public final Ref.BooleanRef state;

    @Override
    public void run() {
        if (!this.state.element) {
            // Passing this lets runEventLoop schedule the same task again on the handler.
            this.js.runEventLoop(onError, this.handler, this);
        }
    }

    @SuppressWarnings("unchecked")
    public RetryTask(Ref.BooleanRef state, PlutoJS js, Function1<? super Throwable, Unit> onError, Handler handler) {
        this.state = state;
        this.js = js;
        this.onError = (Function1<Throwable, Unit>) onError;
        this.handler = handler;
    }
}
