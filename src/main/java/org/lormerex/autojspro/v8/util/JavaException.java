/*
 * Turns a Java throwable into its full Android stack-trace text, failing on null with a
 * NullPointerException named after the parameter.
 */
package org.lormerex.autojspro.v8.util;

import android.util.Log;

import androidx.annotation.Keep;

import java.util.Objects;

@Keep
public final class JavaException {

    public static final JavaException INSTANCE = new JavaException();

    private JavaException() {
    }

    public static final String getMessage(Throwable exception) {
        Objects.requireNonNull(exception, "exception");

        return Log.getStackTraceString(exception);
    }
}
