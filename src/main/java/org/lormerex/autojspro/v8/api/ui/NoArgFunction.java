package org.lormerex.autojspro.v8.api.ui;

import w3.a_2;

/**
 * Calls the wrapped function with no arguments and ignores everything in objArr.
 */
public final class NoArgFunction implements V8ScriptExecuteActivity.Function {
    public final a_2 function;

    public NoArgFunction(a_2 function0) {
        this.function = function0;
    }

    @Override
    public Object call(Object... objArr) {
        return this.function.invoke();
    }
}
