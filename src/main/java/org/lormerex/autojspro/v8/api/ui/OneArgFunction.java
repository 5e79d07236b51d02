/*
 * Adapts a Kotlin one-parameter function to the varargs Function call by forwarding only the first
 * argument. An empty array throws.
 */
package org.lormerex.autojspro.v8.api.ui;

import kotlin.jvm.functions.Function1;

public final class OneArgFunction implements V8ScriptExecuteActivity.Function {
    public final Function1 function;

    public OneArgFunction(Function1 function1) {
        this.function = function1;
    }

    @Override
    public Object call(Object... objArr) {
        return this.function.invoke(objArr[0]);
    }
}
