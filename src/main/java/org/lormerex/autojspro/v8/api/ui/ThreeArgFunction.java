package org.lormerex.autojspro.v8.api.ui;

import w3.q_2;

/**
 * Passes the first three elements of objArr; fewer than three throws, extras are ignored.
 */
public final class ThreeArgFunction implements V8ScriptExecuteActivity.Function {
    public final q_2 function;

    public ThreeArgFunction(q_2 function3) {
        this.function = function3;
    }

    @Override
    public Object call(Object... objArr) {
        q_2 function3 = this.function;
        return function3.e(objArr[0], objArr[1], objArr[2]);
    }
}
