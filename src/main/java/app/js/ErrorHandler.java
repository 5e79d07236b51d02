package app.js;

import app.core.Unit;
import app.function.Function1;
import app.lambda.Flag;
import app.lambda.LambdaBase;
import org.lormerex.autojspro.v8.PlutoJS;

/**
 * Error callback: prints the error, then unregisters the runtime from the looper and forwards the
 * error to onError once.
 */
public final class ErrorHandler extends LambdaBase implements Function1 {
    public final Function1<Throwable, Unit> onError;
    public final Flag state;
    public final PlutoJS js;

    @Override
    public Object invoke(Object value) {
        Throwable throwable = (Throwable) value;
        // A null throwable skips printing but still reaches onError.
        if (throwable != null) {
            throwable.printStackTrace();
        }

        // Runs only once, even if invoked again.
        Flag state = this.state;
        if (!state.value) {
            // The flag is set before unregistering and forwarding, so a reentrant call from
            // onError does nothing. A RetryTask given the same Flag also stops.
            state.value = true;

            PlutoJS.Companion companion = PlutoJS.Companion;
            PlutoJS.unregisterFromLooper(js.runtime.getV8RuntimePtr());

            this.onError.invoke(throwable);
        }

        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public ErrorHandler(Flag state, PlutoJS js, Function1<? super Throwable, Unit> onError) {
        super(1);
        this.state = state;
        this.js = js;
        this.onError = (Function1<Throwable, Unit>) onError;
    }
}
