/*
 * Unchecked exception type that ScriptWebView.onError recognises and keeps out of the console log.
 */
package org.lormerex.autojspro.v8.j2v8;

import androidx.annotation.Keep;

@Keep
public final class DeadRuntimeException extends RuntimeException {
    public DeadRuntimeException() {
        this("");
    }

    public DeadRuntimeException(String str) {
        super(str);
    }
}
