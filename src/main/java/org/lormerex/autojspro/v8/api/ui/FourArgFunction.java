package org.lormerex.autojspro.v8.api.ui;

import w3.r_2;

/**
 * Passes the first four elements of objArr; fewer than four throws ArrayIndexOutOfBoundsException,
 * extras are ignored.
 */
public final class FourArgFunction implements V8ScriptExecuteActivity.Function {
    public final r_2 function;

    public FourArgFunction(r_2 function4) {
        this.function = function4;
    }

    @Override
    public Object call(Object... objArr) {
        r_2 function4 = this.function;
        return function4.invoke(objArr[0], objArr[1], objArr[2], objArr[3]);
    }
}
