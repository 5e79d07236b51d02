/*
 * Adapts a Kotlin three-parameter function to the varargs Function call by forwarding the first
 * three arguments in order. Shorter arrays throw, and extra arguments are ignored.
 */
package org.lormerex.autojspro.v8.api.ui;

import kotlin.jvm.functions.Function3;

public final class ThreeArgFunction implements V8ScriptExecuteActivity.Function {
    public final Function3 function;

    public ThreeArgFunction(Function3 function3) {
        this.function = function3;
    }

    @Override
    public Object call(Object... objArr) {
        Function3 function3 = this.function;
        return function3.invoke(objArr[0], objArr[1], objArr[2]);
    }
}
