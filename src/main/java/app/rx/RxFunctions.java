package app.rx;

import app.rxexceptions.UnhandledErrorException;
import app.rxfunctions.Action;
import app.rxfunctions.Consumer2;
import app.rxplugins.RxPlugins;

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
    public static final Consumer2<Object> EMPTY_CONSUMER = new EmptyConsumer();

    /**
     * A consumer that hands the received error to {@link RxPlugins}.
     */
    public static final Consumer2<Throwable> ERROR_CONSUMER = new ErrorConsumer();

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

    public static final class EmptyConsumer implements Consumer2<Object> {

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

    public static final class ErrorConsumer implements Consumer2<Throwable> {

        @Override
        public void accept(Throwable error) {
            // Using this as an error callback sends failures to the global RxPlugins hook instead
            // of dropping them.
            RxPlugins.onError(new UnhandledErrorException(error));
        }
    }
}
