/*
 * Adapts a Kotlin zero-parameter function to the varargs Function call. Any arguments passed are
 * ignored, and the function's result is returned.
 */
package org.lormerex.autojspro.v8.api.ui;

import kotlin.jvm.functions.Function0;

public final class NoArgFunction implements V8ScriptExecuteActivity.Function {
    public final Function0 function;

    public NoArgFunction(Function0 function0) {
        this.function = function0;
    }

    @Override
    public Object call(Object... objArr) {
        return this.function.invoke();
    }
}
