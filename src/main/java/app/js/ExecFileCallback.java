/*
 * Acts as a script callback that loads one fixed file by passing its absolute path to the
 * runtime's require function and returns what require gives back. On any failure it logs, stores
 * the error on the runtime and interrupts the calling thread instead of throwing into the script.
 */
package app.js;

import android.util.Log;

import java.io.File;
import java.util.Objects;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.JavaCallback;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class ExecFileCallback implements JavaCallback {

    public final PlutoJS runtime;
    public final File file;

    @Override
    public final Object invoke(V8Object receiver, V8Array parameters) {
        PlutoJS js = this.runtime;
        File file = this.file;
        Objects.requireNonNull(file, "file");
        // This array owns a native handle, so each path below closes it exactly once.
        V8Array args = new V8Array(js.runtime);

        try {
            Object ret;
            try {
                args.push(file.getAbsolutePath());
                V8Function requireFunction = js.requireFunction;
                // requireFunction is set later by the runtime; calling before that throws, and the
                // outer catch turns it into a stored error.
                if (requireFunction == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("requireFunction");
                    throw null;
                }
                ret = requireFunction.call(null, args);
                file.toString();
                Objects.toString(ret);
            } catch (Throwable e) {
                // closeFinally closes the array and attaches any close failure to e as suppressed
                // before e is rethrown.
                CloseableKt.closeFinally(args, e);
                throw e;
            }
            CloseableKt.closeFinally(args, null);
            return ret;
        } catch (Throwable e) {
            // Remember the failure and stop the current thread.
            Log.e("PlutoJS", "exec: " + file, e);
            // Every failure, from push, the require call or closing, ends here; the script then
            // gets Unit, not a result.
            js.error = e;
            Thread.currentThread().interrupt();
            return Unit.INSTANCE;
        }
    }

    public ExecFileCallback(PlutoJS runtime, File file) {
        this.runtime = runtime;
        this.file = file;
    }
}
