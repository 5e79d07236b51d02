package app.js;

import app.function.Function1;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public interface ProxyFactory {
    /**
     * Returns an object for interfaceType. invoke maps a V8Object to a result, as ProxyInvocation
     * does.
     */
    Object create(Class<?> interfaceType, Function1<? super V8Object, ? extends Object> invoke);
}
