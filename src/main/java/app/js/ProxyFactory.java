package app.js;

import kotlin.jvm.functions.Function1;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public interface ProxyFactory {
    /**
     * Runs callback on the wrapped V8Object and returns a value for returnType. callback maps a
     * V8Object to a result, as ProxyInvocation does.
     */
    Object callOnRuntime(Class<?> returnType, Function1<? super V8Object, ? extends Object> callback);
}
