package org.lormerex.autojspro.v8.api.ui;

import w3.l_2;

/**
 * Passes only objArr[0]; an empty array throws ArrayIndexOutOfBoundsException and extras are
 * ignored.
 */
public final class OneArgFunction implements V8ScriptExecuteActivity.Function {
    public final l_2 function;

    public OneArgFunction(l_2 function1) {
        this.function = function1;
    }

    @Override
    public Object call(Object... objArr) {
        return this.function.invoke(objArr[0]);
    }
}
