/*
 * An EventWebView bound to the script runtime that is current when it is constructed. That runtime
 * backs every Promise the view hands out, strings are quoted for embedding in JavaScript, and
 * errors are reported to the global console. The runtime is captured once per view, so later calls
 * from other threads still use it.
 */
package org.lormerex.autojspro.v8.api.ui;

import app.js.PlutoV8Runtime;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.pridavo.widget.EventWebView;

import promise.Promise;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.DeadRuntimeException;
import org.lormerex.autojspro.v8.util.V8Promise;
import org.mozilla.javascript.ScriptRuntime;

/**
 * Every constructor reads the runtime from PlutoJS.current, so it must run on a thread
 * whose thread-local holds a PlutoJS instance.
 */
@Keep
@RequiresApi(21)
public final class ScriptWebView extends EventWebView {
    /**
     * Fixed for the view's lifetime and read only by newPromise.
     */
    private final PlutoV8Runtime runtime;

    public ScriptWebView(Context context) {
        super(context);
        this.runtime = PlutoJS.current.get().runtime;
    }

    public ScriptWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.runtime = PlutoJS.current.get().runtime;
    }

    public ScriptWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.runtime = PlutoJS.current.get().runtime;
    }

    @RequiresApi(21)
    public ScriptWebView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.runtime = PlutoJS.current.get().runtime;
    }

    public ScriptWebView(Context context, AttributeSet attributeSet, int defStyleAttr, boolean privateBrowsing) {
        super(context, attributeSet, defStyleAttr, privateBrowsing);
        this.runtime = PlutoJS.current.get().runtime;
    }

    @Override
    public String escapeToStr(String str) {
        // Null passes through unchanged rather than becoming a quoted literal.
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append('\'');
        // Escapes the single quote and other special characters so the result is a valid
        // single-quoted JavaScript literal, e.g. it's becomes 'it\'s'.
        sb.append(ScriptRuntime.escapeString(str, '\''));
        sb.append('\'');
        return sb.toString();
    }

    @Override
    public Promise newPromise() {
        // Each call makes a new promise tied to the captured runtime, not to whatever runtime is
        // current on the calling thread.
        return new V8Promise(this.runtime);
    }

    @Override
    public void onError(Throwable error) {
        // A DeadRuntimeException is dropped without logging, and every other throwable is passed
        // to the global console.
        if (!(error instanceof DeadRuntimeException)) {
            com.pridavo.lormerex.LormeRex.getInstance().getGlobalConsole().error(error);
        }
    }
}
