package app.rx;

import io.reactivex.rxjava3.exceptions.OnErrorNotImplementedException;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/**
 * Shared stateless callbacks; reusing these singletons means no new no-op object per use.
 */
public final class RxFunctions {
    /**
     * A singleton runnable that does nothing.
     */
    public static final Runnable EMPTY_RUNNABLE = new EmptyRunnable();

    /**
     * A singleton action that does nothing.
     */
    public static final Action EMPTY_ACTION = new EmptyAction();

    /**
     * A singleton consumer that does nothing.
     */
    public static final Consumer<Object> EMPTY_CONSUMER = new EmptyConsumer();

    /**
     * A consumer that hands the received error to {@link RxJavaPlugins}.
     */
    public static final Consumer<Throwable> ERROR_CONSUMER = new ErrorConsumer();

    public static final class EmptyAction implements Action {

        @Override
        public void run() {
        }

        @Override
        public String toString() {
            return "EmptyAction";
        }
    }

    public static final class EmptyRunnable implements Runnable {

        @Override
        public void run() {
        }

        @Override
        public String toString() {
            return "EmptyRunnable";
        }
    }

    public static final class EmptyConsumer implements Consumer<Object> {

        /**
         * Ignores every value, including null.
         */
        @Override
        public void accept(Object v) {

        }

        @Override
        public String toString() {
            return "EmptyConsumer";
        }
    }

    public static final class ErrorConsumer implements Consumer<Throwable> {

        @Override
        public void accept(Throwable error) {
            // Using this as an error callback sends failures to the global RxJavaPlugins hook instead
            // of dropping them.
            RxJavaPlugins.onError(new OnErrorNotImplementedException(error));
        }
    }
}
