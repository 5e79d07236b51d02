/*
 * Runs when the V8 runtime exits: it calls the script's process.exit with a fixed code, closes the
 * argument array, then marks the runtime as exited and invalid.
 */
package app.js;

import kotlin.io.CloseableKt;
import callbacks.ExitListener;
import kotlin.jvm.internal.Intrinsics;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class ExitCallback implements ExitListener {
    public final PlutoJS runtime;

    @Override
    public final void onExit(V8 receiver) {
        PlutoJS js = this.runtime;
        // Calls process.exit(-9000) in the script, then invalidates the runtime.
        V8Array args = new V8Array(js.runtime);
        try {
            args.push(-9000);
            V8Object process = js.process;
            if (process == null) {
                Intrinsics.throwUninitializedPropertyAccessException("process");
                throw null;
            }

            process.executeVoidFunction("exit", args);
        } catch (Throwable e) {
            // On failure the array is closed and the error rethrown, so exited and setInvalid
            // below are skipped.
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(args, e);
            }
        }

        CloseableKt.closeFinally(args, null);
        // exited is set before setInvalid, so anything checking the flag sees the exit by the time
        // the runtime is invalidated.
        js.exited = true;
        js.runtime.setInvalid();
    }

    public ExitCallback(PlutoJS runtime) {
        this.runtime = runtime;
    }
}
