/*
 * Callback that receives a receiver object and an argument array and returns a value. Its
 * signature lets I/O and reflection checked exceptions propagate.
 */
package org.lormerex.autojspro.v8.j2v8;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public interface JsMethodCallback {
    public Object invoke(final V8Object receiver, final V8Array parameters) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
}
