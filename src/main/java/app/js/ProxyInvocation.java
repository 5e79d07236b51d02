/*
 * Captures a Java method and its arguments so a V8Object can be supplied later, and forwards the
 * call to RenreNorProxy.invokeMethod.
 */
package app.js;

import java.lang.reflect.Method;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class ProxyInvocation extends Lambda implements Function1 {

    public final Method method;

    public final RenreNorProxy bridge;

    public final Object[] args;

    public ProxyInvocation(RenreNorProxy bridge, Method method, Object[] args) {
        super(1);
        this.bridge = bridge;
        this.method = method;
        this.args = args;
    }

    @Override
    public Object invoke(Object value) {
        V8Object it = (V8Object) value;
        // A null object gives null without calling the bridge at all.
        return it == null ? null : this.bridge.invokeMethod(it, this.method, this.args);
    }
}
