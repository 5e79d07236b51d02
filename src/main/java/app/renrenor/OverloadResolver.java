/*
 * Chooses which Java method or constructor a script call should run, and builds the messages when
 * that fails. Methods and constructors are wrapped as Candidate so that chooseOverload can treat
 * both alike. chooseOverload drops candidates whose arity or fixed-parameter scores rule them out,
 * then compares the rest in pairs, using matchScore one argument at a time. It keeps one best
 * index and a list of candidates it cannot order against it. matchScore uses primitiveRank to
 * order numeric widening, and describeArguments renders the argument types for the error text. All
 * methods are static, and the class keeps no state.
 */
package app.renrenor;

import app.js.ProxyFactory;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class OverloadResolver {
    /**
     * A common view of a reflective target, so that one resolution loop serves both methods and
     * constructors.
     */
    public abstract static class Candidate<T> {
        public final T target;

        public Candidate(T t) {
            target = t;
        }

        public abstract Class<?> getDeclaringClass();

        public abstract String getName();

        public abstract Class<?>[] getParameterTypes();

        public abstract boolean isVarArgs();

        public abstract boolean isStatic();

        @Override
        public String toString() {
            return String.valueOf(target);
        }
    }

    public static final class MethodCandidate extends Candidate<Method> {
        public MethodCandidate(Method m) {
            super(m);
        }

        @Override
        public Class<?> getDeclaringClass() {
            return target.getDeclaringClass();
        }

        @Override
        public String getName() {
            return target.getName();
        }

        @Override
        public Class<?>[] getParameterTypes() {
            return target.getParameterTypes();
        }

        @Override
        public boolean isStatic() {
            // In chooseOverload, a static method gives way to an equal-signature candidate
            // declared in the same class or a subclass.
            return (target.getModifiers() & Modifier.STATIC) != 0;
        }

        @Override
        public boolean isVarArgs() {
            return target.isVarArgs();
        }
    }

    public static final class ConstructorCandidate extends Candidate<Constructor<?>> {
        public ConstructorCandidate(Constructor<?> m) {
            super(m);
        }

        @Override
        public Class<?> getDeclaringClass() {
            return target.getDeclaringClass();
        }

        @Override
        public String getName() {
            return target.getName();
        }

        @Override
        public Class<?>[] getParameterTypes() {
            return target.getParameterTypes();
        }

        @Override
        public boolean isStatic() {
            // A constructor cannot be declared static, so this is false. A constructor therefore
            // never gives way in the equal-signature rule of chooseOverload.
            return (target.getModifiers() & Modifier.STATIC) != 0;
        }

        @Override
        public boolean isVarArgs() {
            return target.isVarArgs();
        }
    }

    /**
     * Joins one label per argument, taken from ArgTypeNamer, with ", ". For (null, "a", an
     * Integer) it gives "null, java.lang.String, java.lang.Integer", and with no arguments it
     * gives an empty string.
     */
    public static final String describeArguments(Object[] args) throws IOException {
        StringBuilder sb = new StringBuilder();
        // appendable is sb itself, and the empty prefix and suffix add nothing.
        Appendable appendable = sb.append("");
        int count = 0;
        for (Object item : args) {
            if (++count > 1) {
                appendable.append(", ");
            }
            StringsKt.appendElement(appendable, item, ArgTypeNamer.INSTANCE);
        }
        appendable.append("");
        return appendable.toString();
    }

    // Picks the overload that fits the JS arguments best; throws when none fits or the choice is ambiguous.
    public static final Candidate chooseOverload(Object[] args, List candidates) throws IOException, NoSuchMethodException {
        // bestIdx stays -1 until some candidate fits. With an empty list it is never set, and the
        // method ends in NoSuchMethodException.
        int bestIdx = -1;
        if (!candidates.isEmpty()) {
            // With a single candidate there is nothing to compare, so the candidate only has to
            // pass the arity check and the score check.
            if (candidates.size() == 1) {
                Candidate overload = (Candidate) candidates.get(0);
                int numValidOverloads = 0;
                Class[] params = overload.getParameterTypes();
                int nparam = params.length;
                if (overload.isVarArgs()) {
                    // A varargs signature needs at least its fixed parameters. foo(String,
                    // Object...) has nparam 1 and accepts one or more arguments, and its trailing
                    // array parameter is never scored here.
                    nparam--;
                    if (nparam <= args.length)
                        numValidOverloads = 1;
                } else {
                    if (nparam == args.length)
                        numValidOverloads = 1;
                }
                if (numValidOverloads != 0) {
                    if (nparam > 0) {
                        int i = 0;
                        while (true) {
                            int j = i + 1;
                            // Every fixed parameter must score below 99. The first one at 99 ends
                            // the loop and leaves bestIdx at -1.
                            if (matchScore(args[i], params[i]) < 99) {
                                if (j >= nparam) {
                                    bestIdx = 0;
                                    break;
                                } else {
                                    i = j;
                                }
                            } else {
                                break;
                            }
                        }
                    } else {
                        // No fixed parameters, as in f() or f(Object...) with any arguments, means
                        // there is nothing to score.
                        bestIdx = 0;
                    }
                }
            } else {
                // Holds indices of fitting candidates that neither beat nor lose to every current
                // leader. The live entries and bestIdx are always different candidates, so
                // candidates.size() - 1 slots are enough.
                int[] ambiguous = null;
                int numAmbiguous = 0;

                // Candidates are visited in list order. In an exact signature tie the later
                // candidate can only replace an earlier static one, so the order of the list
                // affects the result.
                int size = candidates.size() - 1;
                search:
                for (int count = 0; count <= size; count++) {
                    Candidate candidate = (Candidate) candidates.get(count);
                    Class[] params = candidate.getParameterTypes();
                    int nparam = params.length;
                    if (candidate.isVarArgs()) {
                        nparam--;
                        if (nparam > args.length)
                            continue;
                    } else {
                        if (nparam != args.length)
                            continue;
                    }
                    // Any fixed parameter scoring 99 drops this candidate before it is compared
                    // with others.
                    for (int k = 0; k < nparam; k++) {
                        if (matchScore(args[k], params[k]) >= 99)
                            continue search;
                    }
                    // The first candidate that fits becomes the leader without any comparison.
                    if (bestIdx < 0) {
                        bestIdx = count;
                        continue;
                    }

                    // dominateMethod counts the leaders that this candidate beats, and
                    // dominateClone2 counts the leaders that beat it.
                    int dominateMethod = 0;
                    int dominateClone2 = 0;
                    for (int from = -1; from < numAmbiguous; from++) {
                        // from -1 stands for bestIdx, and 0 to numAmbiguous - 1 walk the ambiguous
                        // entries.
                        int chosenIndex = from == -1 ? bestIdx : ambiguous[from];
                        Candidate altC = (Candidate) candidates.get(chosenIndex);

                        // compare both signatures argument by argument:
                        // bit 1 = candidate fits better, bit 2 = altC fits better
                        boolean method2VarArgs = candidate.isVarArgs();
                        Class[] m2Params = altC.getParameterTypes();
                        boolean method1VarArgs = altC.isVarArgs();

                        int cmp = 0;
                        // Every argument position is compared, including a varargs tail, where the
                        // last parameter type (the array type itself) stands for each extra
                        // position. Positions where both sides have the same type add nothing.
                        for (int l = 0; l < args.length; l++) {
                            Class c1 = method2VarArgs && l >= params.length
                                    ? params[params.length - 1] : params[l];
                            Class c2 = method1VarArgs && l >= m2Params.length
                                    ? m2Params[m2Params.length - 1] : m2Params[l];
                            if (!c1.equals(c2)) {
                                int score1 = matchScore(args[l], c1);
                                int score2 = matchScore(args[l], c2);
                                int dominate1;
                                // A lower score wins the position. For a Number argument, f(long)
                                // scores 4 and f(int) scores 5, so the long version earns bit 1
                                // when it is the candidate.
                                if (score1 < score2) {
                                    dominate1 = 1;
                                } else if (score1 > score2) {
                                    dominate1 = 2;
                                } else {
                                    // Equal scores only separate at 0, the exact-instance score,
                                    // and there the narrower type wins. For an ArrayList argument
                                    // a List parameter beats Collection, because
                                    // Collection.isAssignableFrom(List) holds. Any other tie sets
                                    // both bits.
                                    if (score1 == 0) {
                                        if (c1.isAssignableFrom(c2))
                                            dominate1 = 2;
                                        else if (c2.isAssignableFrom(c1))
                                            dominate1 = 1;
                                        else
                                            dominate1 = 3;
                                    } else {
                                        dominate1 = 3;
                                    }
                                }
                                cmp |= dominate1;

                                // Once both bits are set the pair cannot be ordered, so the
                                // remaining positions are skipped.
                                if (cmp == 3) {
                                    break;
                                }
                            }
                        }

                        if (cmp == 3) {
                            // An incomparable leader stops the comparison. The counts then fall
                            // short of numAmbiguous + 1, so below the candidate joins the
                            // ambiguous list.
                            break;
                        } else if (cmp == 1) {
                            dominateMethod++;
                        } else if (cmp == 2) {
                            dominateClone2++;
                        } else if (cmp == 0) {
                            // equal signatures: a static member of a superclass gives way to the candidate
                            if (altC.isStatic()
                                    && altC.getDeclaringClass().isAssignableFrom(candidate.getDeclaringClass())) {
                                // The candidate takes the slot of the leader it matched, either
                                // bestIdx or that leader's ambiguous entry. In every cmp 0 case
                                // the candidate is then dropped from counting, so it never adds
                                // ambiguity.
                                if (from == -1) {
                                    bestIdx = count;
                                } else {
                                    ambiguous[from] = count;
                                }
                            }
                            continue search;
                        } else {
                            throw new AssertionError();
                        }
                    }

                    // A candidate that beats every leader becomes the sole best and clears the
                    // list. One that loses to every leader is dropped, and any other mix adds it
                    // as another entry. With leader A and entry B, beating both gives
                    // dominateMethod 2, which equals numAmbiguous + 1.
                    if (numAmbiguous + 1 == dominateMethod) {
                        bestIdx = count;
                        numAmbiguous = 0;
                    } else if (numAmbiguous + 1 != dominateClone2) {
                        if (ambiguous == null)
                            ambiguous = new int[candidates.size() - 1];
                        ambiguous[numAmbiguous] = count;
                        numAmbiguous++;
                    }
                }

                if (bestIdx < 0) {
                    bestIdx = -1;
                } else if (numAmbiguous != 0) {
                    // ambiguous
                    StringBuilder ambiguousSignatures = new StringBuilder();
                    // The message lists bestIdx first and then each ambiguous entry, one per
                    // indented line, using Candidate.toString.
                    for (int from = -1; from < numAmbiguous; from++) {
                        int aidx = from == -1 ? bestIdx : ambiguous[from];
                        ambiguousSignatures.append("\n    ");
                        ambiguousSignatures.append(candidates.get(aidx));
                    }
                    Candidate bestMethod = (Candidate) candidates.get(bestIdx);
                    final String member = bestMethod.getName();
                    final String methodType = bestMethod.getDeclaringClass().getName();
                    // Only the first candidate's type decides whether the text speaks of
                    // constructors or methods. For a constructor, member is the declaring class's
                    // name, because that is what Constructor.getName returns.
                    if (candidates.get(0) instanceof ConstructorCandidate) {
                        throw new IllegalArgumentException(
                                "The choice of Java constructor " + member + " matching JavaScript argument types ("
                                        + describeArguments(args) + ") is ambiguous; \n" +
                                        "    candidate constructors are: " + ambiguousSignatures);
                    } else {
                        throw new IllegalArgumentException(
                                "The choice of Java method " + methodType + "." + member
                                        + " matching JavaScript argument types (" + describeArguments(args)
                                        + ") is ambiguous; \n" +
                                        "    candidate methods are: " + ambiguousSignatures);
                    }
                }
            }
        }

        // Reached when the list is empty or nothing fits. Every candidate is listed, one per line,
        // without a limit because the limit argument is -1.
        if (bestIdx < 0) {
            throw new NoSuchMethodException("JavaScript argument types (" + describeArguments(args)
                    + ") is not matching java method signtures, tried: \n"
                    + CollectionsKt.joinToString(candidates, "\n", "", "", -1, "...", null));
        }
        return (Candidate) candidates.get(bestIdx);
    }


    // Scores how well an argument converts to a parameter type: lower is better, 99 means it cannot be converted.
    public static final int matchScore(Object arg, Class paramType) {
        // 1 marks a direct fit, 2 a near one and 99 no conversion. Only the reflective branch
        // returns 0, and other values between 3 and 12 rank looser conversions.
        int common_types = 99;
        int matched = 1;
        int nearly_matched = 2;
        int score = common_types;

        if (arg instanceof V8Value) { // js值
            V8Value valueV8 = (V8Value) arg;
            // Undefined fits only String or Object. For any other type it falls through to 99
            // without the V8Object tests. A V8Value that is neither undefined nor a V8Object also
            // keeps 99.
            if (valueV8.isUndefined()) { // js undefined
                if (paramType == String.class || paramType == Object.class) {
                    return matched;
                }
            } else if (valueV8 instanceof V8Object) { // js对象
                // Object is excluded here so that it scores 3 further down, worse than the array
                // and interface fits.
                if (paramType != Object.class && paramType.isInstance(arg)) {
                    return matched;
                }
                // An array parameter accepts only a V8Array, at score 2.
                if (paramType.isArray()) {
                    if (arg instanceof V8Array) {
                        return nearly_matched;
                    }
                } else {
                    if (paramType == Object.class) {
                        return 3;
                    }
                    // For an interface, a V8Function fits directly. Any other JS object scores 2
                    // when its V8 type is V8_OBJECT and 12 otherwise.
                    if (paramType.isInterface()) {
                        if (arg instanceof V8Function) {
                            return matched;
                        }
                        return ((V8Object) arg).getV8Type() != V8Value.V8_OBJECT ? 12 : nearly_matched;
                    }
                    // A JS object to a non-boolean primitive costs rank + 4, so int scores 8 and
                    // double 5. Boolean and other class types stay at 99.
                    if (paramType.isPrimitive() && paramType != boolean.class) {
                        return primitiveRank(paramType) + 4;
                    }
                }
            }
        } else if (arg instanceof Boolean) { // Java Bool
            // A Boolean prefers the primitive (1) over the wrapper (2) and Object (3). Every other
            // type scores 99.
            if (paramType == boolean.class) {
                return matched;
            }
            if (paramType == Boolean.class) {
                return nearly_matched;
            }
            if (paramType == Object.class) {
                return 3;
            }
        } else if (arg instanceof Number) { // Java number
            // A Number fits double best. Other non-boolean primitives cost rank + 1, from float at
            // 3 to byte at 8.
            if (paramType.isPrimitive()) {
                if (paramType == double.class) {
                    return matched;
                }
                if (paramType != boolean.class) {
                    return primitiveRank(paramType) + 1;
                }
            } else {
                // Among reference types, Object costs 10, which is worse than any primitive
                // target. Number and its subclasses, such as Integer, cost 2.
                if (paramType == Object.class) {
                    return 10;
                }
                if (Number.class.isAssignableFrom(paramType)) {
                    return nearly_matched;
                }
            }
        } else if (arg instanceof String) { // java字符串
            // A String fits String at 1, and any type it is an instance of, such as Object or
            // CharSequence, at 2.
            if (paramType == String.class) {
                return matched;
            }
            if (paramType.isInstance(arg)) {
                return nearly_matched;
            }
        } else if (arg instanceof ProxyFactory) {
            // A ProxyFactory fits any interface and nothing else.
            if (paramType.isInterface()) {
                return matched;
            }
        } else if (arg == Class.class) {
            if (paramType == Class.class) {
                return matched;
            }
            if (paramType == Object.class) {
                return 3;
            }
        } else if (arg == null) {
            // null fits every reference type at 1 and no primitive.
            if (!paramType.isPrimitive()) {
                return matched;
            }
        } else { // 用Java反射判断
            Class argsClazz = arg.getClass();
            // Java arrays: same component type 1, another array type 2, Object 3, any other
            // parameter 99.
            if (argsClazz.isArray()) {
                // An array argument never scores 0, even when it is an instance of the parameter
                // type.
                if (paramType.isArray()) {
                    score = paramType.getComponentType() == argsClazz.getComponentType() ? matched : nearly_matched;
                } else if (paramType == Object.class) {
                    score = 3;
                }
                return score;
            }
            // A Java object that is an instance of the parameter type scores 0, and chooseOverload
            // relies on this to break ties by the narrower type.
            if (paramType.isInstance(arg)) {
                return 0;
            }
            // Any other Java object to a non-boolean primitive costs rank + 2, for example 6 for
            // int.
            if (paramType.isPrimitive() && paramType != boolean.class
                    && !(arg instanceof V8Array) && !argsClazz.isArray()) {
                score = primitiveRank(paramType) + 2;
            }
        }
        return score;
    }

    /**
     * Orders primitive targets from widest to narrowest, double 1 through byte 7. boolean gives 99
     * and any other class gives 8, and each caller adds its own offset per kind of argument.
     */
    public static final int primitiveRank(Class clz) {
        return clz == double.class ? 1
                : clz == float.class ? 2
                : clz == long.class ? 3
                : clz == int.class ? 4
                : clz == short.class ? 5
                : clz == char.class ? 6
                : clz == byte.class ? 7
                : clz == boolean.class ? 99
                : 8;
    }
}
