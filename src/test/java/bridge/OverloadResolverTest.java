/*
 * Checks the bridge's overload choice directly, without a script engine. Candidates are built from
 * the reflected methods or constructors of a class that declares overloads meant to tie, to fail,
 * or to be won by a better score. matchScore ranks how well one argument fits one parameter type,
 * chooseOverload picks among candidates, and ArgTypeNamer names argument types for the error
 * messages.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.js.ProxyFactory;
import app.renrenor.ArgTypeNamer;
import app.renrenor.OverloadResolver;
import app.renrenor.OverloadResolver.Candidate;
import app.renrenor.OverloadResolver.ConstructorCandidate;
import app.renrenor.OverloadResolver.MethodCandidate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/** How the bridge picks the Java overload for the arguments of a script's call. */
public class OverloadResolverTest {
    public static class Calls {
        /**
         * The Integer and Long constructors tie for a number argument, which makes constructor
         * choice ambiguous.
         */
        public Calls(Integer x) {
        }

        public Calls(Long x) {
        }

        public static void f(int x) { }
        public static void f(double x) { }
        public static void f(String x) { }
        public static void f(Object x) { }
        public static void f(List<?> x) { }
        public static void f(Collection<?> x) { }
        public static void f(int[] x) { }
        public static void f(long[] x) { }
        public static void boxes(Integer x) { }
        public static void boxes(Long x) { }
        /**
         * One fixed-arity and one varargs overload, so the test can show when an exact fit beats
         * collecting trailing arguments.
         */
        public static void g(String x, int y) { }
        public static void g(String... x) { }
        public static void s(int x) { }
    }

    public static class SubCalls extends Calls {
        public SubCalls(Integer x) {
            super(x);
        }

        /**
         * A static method with the same signature as Calls.s, used to check that the subclass's
         * own static wins whatever the candidate order.
         */
        public static void s(int x) { }
    }

    private static List<Candidate> methods(Class<?> type, String name) {
        // getDeclaredMethods excludes inherited methods, so each class contributes only its own
        // overloads of the name.
        return Stream.of(type.getDeclaredMethods()).filter(m -> m.getName().equals(name))
                .map(MethodCandidate::new).collect(Collectors.toList());
    }

    /** The chosen method of Calls, as name(simple parameter type names). */
    private static String choose(String name, Object... args) throws Exception {
        Method m = (Method) OverloadResolver.chooseOverload(args, methods(Calls.class, name)).target;
        return m.getName() + Stream.of(m.getParameterTypes()).map(Class::getSimpleName).collect(Collectors.joining(",", "(", ")"));
    }

    @Test
    public void scoresRankHowWellAnArgumentFits() {
        ProxyFactory function = (type, callback) -> null;
        // Lower scores fit better and 99 marks no fit: the number 1 scores 1 for double, 2 for
        // Long, 5 for int, 8 for byte and 10 for Object, and a ProxyFactory fits Runnable but not
        // Object.
        Object[][] cases = {{1, double.class, 1}, {1, int.class, 5}, {1, byte.class, 8}, {1, Long.class, 2},
                {1, Object.class, 10}, {1, boolean.class, 99}, {"a", String.class, 1}, {"a", CharSequence.class, 2},
                {"a", char.class, 99}, {true, boolean.class, 1}, {true, Boolean.class, 2}, {null, Object.class, 1},
                {null, int.class, 99}, {new int[0], int[].class, 1}, {new int[0], long[].class, 2},
                {new int[0], Object.class, 3}, {new ArrayList<>(), List.class, 0}, {function, Runnable.class, 1},
                {function, Object.class, 99}};
        for (Object[] c : cases) {
            assertEquals(c[0] + " as " + c[1], c[2], OverloadResolver.matchScore(c[0], (Class<?>) c[1]));
        }
    }

    @Test
    public void theBestScoreAndThenTheMostSpecificTypeWins() throws Exception {
        // For 1, double scores 1 and beats int at 5; an ArrayList prefers List over Collection and
        // Object; true fits only Object among the f overloads.
        assertEquals("f(double)", choose("f", 1));
        assertEquals("f(List)", choose("f", new ArrayList<>()));
        assertEquals("f(Object)", choose("f", true));
    }

    @Test
    public void varargsTakeAnyNumberOfTrailingArguments() throws Exception {
        // Three strings and no arguments both go to the varargs form, while "a", 1 matches
        // g(String,int) exactly.
        assertEquals("g(String[])", choose("g", "a", "b", "c"));
        assertEquals("g(String[])", choose("g"));
        assertEquals("g(String,int)", choose("g", "a", 1));
    }

    @Test
    public void equallyGoodCandidatesAreAmbiguousAndNoFitIsNoMatch() {
        // boxes(Integer) and boxes(Long) fit 1 equally well, so the choice fails, and the message
        // names every tied candidate.
        String message = assertThrows(IllegalArgumentException.class, () -> choose("boxes", 1)).getMessage();
        assertTrue(message, message.startsWith("The choice of Java method bridge.OverloadResolverTest$Calls.boxes matching"
                + " JavaScript argument types (java.lang.Integer) is ambiguous; \n    candidate methods are: "));
        assertTrue(message, message.contains("boxes(java.lang.Integer)") && message.contains("boxes(java.lang.Long)"));
        List<Candidate> constructors = new ArrayList<>();
        for (java.lang.reflect.Constructor<?> c : Calls.class.getConstructors()) constructors.add(new ConstructorCandidate(c));
        message = assertThrows(IllegalArgumentException.class,
                () -> OverloadResolver.chooseOverload(new Object[]{1}, constructors)).getMessage();
        assertTrue(message, message.startsWith("The choice of Java constructor bridge.OverloadResolverTest$Calls matching"
                + " JavaScript argument types (java.lang.Integer) is ambiguous; \n    candidate constructors are: "));
        // No boxes overload takes two arguments, so this is no match rather than ambiguity.
        message = assertThrows(NoSuchMethodException.class, () -> choose("boxes", "a", 2)).getMessage();
        assertTrue(message, message.startsWith("JavaScript argument types (java.lang.String, java.lang.Integer) is not matching java method signtures, tried: \n"));
        // A boolean cannot fill an int parameter, so s has no fit.
        assertThrows(NoSuchMethodException.class, () -> OverloadResolver.chooseOverload(new Object[]{true}, methods(Calls.class, "s")));
    }

    @Test
    public void aStaticMemberOfASuperclassGivesWayToTheSubclasssOwn() throws Exception {
        List<Candidate> candidates = new ArrayList<>(methods(Calls.class, "s"));
        candidates.addAll(methods(SubCalls.class, "s"));
        assertEquals(SubCalls.class, ((Method) OverloadResolver.chooseOverload(new Object[]{1}, candidates).target).getDeclaringClass());
        // Moving the first candidate to the end shows the result does not depend on list order.
        candidates.add(candidates.remove(0));
        assertEquals(SubCalls.class, ((Method) OverloadResolver.chooseOverload(new Object[]{1}, candidates).target).getDeclaringClass());
    }

    @Test
    public void argumentTypesAreNamedForMessages() {
        ArgTypeNamer namer = ArgTypeNamer.INSTANCE;
        // null and script functions get fixed names; other values use their class name, and arrays
        // use element type plus one [] per dimension.
        assertEquals("null", namer.invoke(null));
        assertEquals("function", namer.invoke((ProxyFactory) (type, callback) -> null));
        assertEquals("java.lang.String", namer.invoke("a"));
        assertEquals("int[]", namer.invoke(new int[0]));
        assertEquals("java.lang.String[][][]", namer.invoke(new String[0][][]));
    }
}
