/*
 * Unchecked exception for runtime errors, plus a static helper that renders a throwable's stack
 * trace as text through the singleton Companion.
 */
package org.lormerex.autojspro.v8.j2v8;

import android.util.Log;

import androidx.annotation.Keep;

import java.lang.reflect.InvocationTargetException;

@Keep
public class V8RuntimeException extends RuntimeException {
    public static final Companion Companion = new Companion();

    public V8RuntimeException() {
    }

    public V8RuntimeException(String str) {
        super(str);
    }

    public static final String toString(Throwable e) {
        return Companion.getStackTraceText(e);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns the stack trace text, unwrapping reflective invocation failures to their cause.
         */
        public final String getStackTraceText(Throwable th) {
            // Recursion also unwraps nested wrappers. For example, an InvocationTargetException
            // around another one around an IOException yields the IOException's trace.
            if (!(th instanceof InvocationTargetException)) {
                String stackTraceString = Log.getStackTraceString(th);
                return stackTraceString;
            }
            Throwable targetException = ((InvocationTargetException) th).getTargetException();
            return getStackTraceText(targetException);
        }
    }
}
