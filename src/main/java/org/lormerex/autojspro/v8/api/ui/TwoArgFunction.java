package org.lormerex.autojspro.v8.api.ui;

import w3.p_2;

/**
 * Passes objArr[0] and objArr[1]; fewer than two elements throws, extras are ignored.
 */
public final class TwoArgFunction implements V8ScriptExecuteActivity.Function {
    public final p_2 function;

    public TwoArgFunction(p_2 function2) {
        this.function = function2;
    }

    @Override
    public Object call(Object... objArr) {
        return this.function.invoke(objArr[0], objArr[1]);
    }
}
