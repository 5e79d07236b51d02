package app.js;

import android.util.Log;

import java.io.File;
import java.util.Objects;

import app.core.Unit;
import app.rx.CloseableSupport;
import app.util.Preconditions;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.JavaCallback;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;

/**
 * Script callback that loads file through the runtime's require function and returns the result.
 */
public final class ExecFileCallback implements JavaCallback {

    public final PlutoJS runtime;
    public final File file;

    @Override
    public final Object invoke(V8Object receiver, V8Array parameters) {
        PlutoJS js = this.runtime;
        File file = this.file;
        PlutoJS.Companion companion = PlutoJS.Companion;
        Preconditions.checkParameterNotNull(js, "this$0");
        Preconditions.checkParameterNotNull(file, "$file");
        V8Array args = new V8Array(js.runtime);

        try {
            Object ret;
            try {
                args.push(file.getAbsolutePath());
                V8Function requireFunction = js.requireFunction;
                if (requireFunction == null) {
                    Preconditions.throwUninitializedProperty("requireFunction");
                    throw null;
                }
                ret = requireFunction.call(null, args);
                file.toString();
                Objects.toString(ret);
            } catch (Throwable e) {
                CloseableSupport.closeFinally(args, e);
                throw e;
            }
            CloseableSupport.closeFinally(args, null);
            return ret;
        } catch (Throwable e) {
            // Remember the failure and stop the current thread.
            Log.e("PlutoJS", "exec: " + file, e);
            // The error is stored on the runtime. The script receives Unit instead of an
            // exception.
            js.lastError = e;
            // interrupt() only sets the flag; the thread stops wherever it next checks it.
            Thread.currentThread().interrupt();
            return Unit.INSTANCE;
        }
    }

    public ExecFileCallback(PlutoJS runtime, File file) {
        this.runtime = runtime;
        this.file = file;
    }
}
