package app.js;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Lambda;
import org.lormerex.autojspro.v8.PlutoJS;

/**
 * Error callback: prints the error, then unregisters the runtime from the looper and forwards the
 * error to onError once.
 */
public final class ErrorHandler extends Lambda implements Function1 {
    public final Function1<Throwable, Unit> onError;
    public final Ref.BooleanRef state;
    public final PlutoJS js;

    @Override
    public Object invoke(Object value) {
        Throwable throwable = (Throwable) value;
        // A null throwable skips printing but still reaches onError.
        if (throwable != null) {
            throwable.printStackTrace();
        }

        // Runs only once, even if invoked again.
        Ref.BooleanRef state = this.state;
        if (!state.element) {
            // The flag is set before unregistering and forwarding, so a reentrant call from
            // onError does nothing. A RetryTask given the same Ref.BooleanRef also stops.
            state.element = true;

            PlutoJS.unregisterFromLooper(js.runtime.getV8RuntimePtr());

            this.onError.invoke(throwable);
        }

        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public ErrorHandler(Ref.BooleanRef state, PlutoJS js, Function1<? super Throwable, Unit> onError) {
        super(1);
        this.state = state;
        this.js = js;
        this.onError = (Function1<Throwable, Unit>) onError;
    }
}
