/*
 * Turns one call argument into a short type label for error messages. Script values get words such
 * as "array", "function", "Buffer", "object" and "undefined", or else their lowercased V8 type
 * name, and null gives "null". Any other Java object gives its class name, with one "[]" for each
 * array dimension. The tests run in order, and the first that matches decides the label.
 */
package app.renrenor;

import app.js.ProxyFactory;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8ArrayBuffer;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8TypedArray;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class ArgTypeNamer extends Lambda implements Function1 {
    // transform of the joinToString in OverloadResolver.describeArguments: names the type of an argument
    public static final ArgTypeNamer INSTANCE = new ArgTypeNamer();

    @Override
    public Object invoke(Object it) {
        if (it == null) {
            return "null";
        }
        if (it instanceof V8TypedArray || it instanceof V8Array) {
            return "array";
        }
        // ProxyFactory values are Java objects, yet they get the same label as script functions.
        if (it instanceof V8Function || it instanceof ProxyFactory) {
            return "function";
        }
        if (it instanceof V8ArrayBuffer) {
            return "Buffer";
        }
        // undefined is a V8Object too; it falls through to the V8Value test below.
        if (it instanceof V8Object && !((V8Object) it).isUndefined()) {
            return "object";
        }
        if (it instanceof V8Value) {
            V8Value value = (V8Value) it;
            return value.isUndefined() ?
                    "undefined" :
                    V8Value.getStringRepresentation(value.getV8Type()).toLowerCase();
        }
        // Any other Java value, including strings, booleans and numbers, is named by its class,
        // for example "java.lang.Integer" for an Integer argument.
        Class clazz = it.getClass();
        if (!clazz.isArray()) {
            return clazz.getName();
        }
        // count the array dimensions and find the element class
        int dimensions = 0;
        // Each pass adds one dimension and steps down to the component type. For int[][] the
        // passes reach int[] and then int, which leaves dimensions 2 and clazz int, so the result
        // is "int[][]".
        while (true) {
            dimensions++;
            Class componentType = clazz.getComponentType();
            if (componentType == null) {
                break;
            }
            clazz = componentType;
            if (!componentType.isArray()) {
                break;
            }
        }
        String name = clazz.getName();
        if (dimensions == 1) {
            return name + "[]";
        }
        // The capacity is exact: the element name plus two characters per dimension.
        StringBuilder builder = new StringBuilder(dimensions * 2 + name.length());
        builder.append(name);
        while (dimensions != 0) {
            dimensions--;
            builder.append("[]");
        }
        return builder.toString();
    }

    /**
     * Arity 1 tells the Kotlin Lambda base class that this is a one-argument function.
     */
    public ArgTypeNamer() {
        super(1);
    }
}
