package org.lormerex.autojspro.v8.util;

import android.util.Log;

import androidx.annotation.Keep;

import j.b_2;

@Keep
public final class JavaException {

    public static final JavaException INSTANCE = new JavaException();

    private JavaException() {
    }

    /**
     * Returns the full stack trace text, not just the throwable's message.
     */
    public static final String getMessage(Throwable exception) {
        b_2.f(exception, "exception");

        String stackTraceString = Log.getStackTraceString(exception);
        b_2.e(stackTraceString, "getStackTraceString(exception)");

        return stackTraceString;
    }
}
