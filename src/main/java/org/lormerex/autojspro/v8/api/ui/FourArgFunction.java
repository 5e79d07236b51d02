/*
 * Adapts a Kotlin four-parameter function to the varargs Function call by passing the first four
 * arguments in order. Extra arguments are ignored, and fewer than four throw
 * ArrayIndexOutOfBoundsException.
 */
package org.lormerex.autojspro.v8.api.ui;

import kotlin.jvm.functions.Function4;

public final class FourArgFunction implements V8ScriptExecuteActivity.Function {
    public final Function4 function;

    public FourArgFunction(Function4 function4) {
        this.function = function4;
    }

    @Override
    public Object call(Object... objArr) {
        Function4 function4 = this.function;
        return function4.invoke(objArr[0], objArr[1], objArr[2], objArr[3]);
    }
}
