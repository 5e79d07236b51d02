/*
 * Adapts a Kotlin two-parameter function to the varargs Function call by forwarding the first two
 * arguments. Shorter arrays throw.
 */
package org.lormerex.autojspro.v8.api.ui;

import kotlin.jvm.functions.Function2;

public final class TwoArgFunction implements V8ScriptExecuteActivity.Function {
    public final Function2 function;

    public TwoArgFunction(Function2 function2) {
        this.function = function2;
    }

    @Override
    public Object call(Object... objArr) {
        return this.function.invoke(objArr[0], objArr[1]);
    }
}
