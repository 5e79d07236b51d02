/*
 * Routes messages tagged with Android log priorities to a single process-wide Logger chosen
 * through setLogger. Error-priority messages go to its error method and every other priority goes
 * to log. Messages are dropped silently while no logger is set.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import java.util.Objects;

@Keep
public final class NativeLogger {

    public static final NativeLogger INSTANCE = new NativeLogger();

    /**
     * Static and shared by all callers; null until setLogger runs, and setting null again turns
     * logging off.
     */
    private static Logger logger;

    private static final int ANDROID_LOG_DEFAULT = 1;
    private static final int ANDROID_LOG_VERBOSE = 2;
    private static final int ANDROID_LOG_DEBUG = 3;
    private static final int ANDROID_LOG_INFO = 4;
    private static final int ANDROID_LOG_WARN = 5;
    private static final int ANDROID_LOG_ERROR = 6;

    private NativeLogger() {
    }

    public static final Logger getLogger() {
        return logger;
    }

    public static final void setLogger(Logger value) {
        logger = value;
    }

    public static final void log(int priority, String message) {
        Objects.requireNonNull(message, "message");

        // Only priority 6 counts as an error; verbose, debug, info, warn and any unlisted value
        // fall through to log.
        if (priority == ANDROID_LOG_ERROR) {
            // The field is read once into a local, so a setLogger(null) arriving between the null
            // check and the call cannot cause a NullPointerException.
            Logger errorLogger = logger;
            if (errorLogger != null) {
                errorLogger.error(message);
            }

        } else {
            Logger currentLogger = logger;
            if (currentLogger != null) {
                currentLogger.log(message);
            }

        }
    }

    public interface Logger {
        void log(String message);

        void error(String message);
    }
}
