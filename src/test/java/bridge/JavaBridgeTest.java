/*
 * Runs scripts through the test host with a prelude that binds F to the Fixture class, then
 * compares their console output. The tests cover member visibility, the threads objects and calls
 * run on, field and array conversion, callbacks across threads, garbage-collected closing, and
 * event sources. Fixture records where it was built and counts closes in static fields. Source
 * fires events from a thread of its own. run writes each script into the temporary folder, fails
 * with the log if the execution reports an error, and returns the log.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import app.annotation.JsHidden;

import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.execution.ScriptExecution;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.util.V8EventSource;

import events.EventCallback;
import host.JavetRobolectricTestRunner;
import host.Scripts;

/** Scripts run through ExecutionManager that use Java through the bridge ($java). */
@RunWith(JavetRobolectricTestRunner.class)
public class JavaBridgeTest {
    /**
     * A fresh folder for each test holds the script file that run writes.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Gives Fixture an inherited instance method and static method, so scripts can be checked for
     * reaching superclass members and for instanceof against Base.
     */
    public static class Base {
        public String base() { return "base"; }

        public static String baseStatic() { return "base-static"; }
    }

    /** What the scripts reach: its members, where it was made, and whether it was closed. */
    public static class Fixture extends Base implements Closeable {
        /**
         * Final, so a script's write to it must be rejected with the message the field test
         * expects.
         */
        public static final String NAME = "fixture";
        /**
         * Static and written by a script; the test then reads 5 back on the Java side after the
         * script assigned 5.7.
         */
        public static int counter = 1;
        /**
         * Counts close calls across all instances; the tracking test resets it first because the
         * field is static.
         */
        public static int closed;
        public int value;
        /**
         * Public, but marked JsHidden, so scripts see undefined for it.
         */
        @JsHidden
        public int hidden;
        /**
         * Captured in the constructor, so it records whether the object was built on the main
         * looper's thread.
         */
        public final boolean onMain = Looper.getMainLooper().isCurrentThread();
        public final String thread = Thread.currentThread().getName();

        public Fixture(int value) { this.value = value; }

        public static int twice(int x) { return 2 * x; }

        @JsHidden
        public static int secret() { return 0; }

        /**
         * Package-private, so it is absent from what scripts see even though it is static.
         */
        static int packageStatic() { return 0; }

        public static String where() {
            // Strips trailing digits and hyphens from the thread name, so
            // "DefaultDispatcher-worker-3" becomes "DefaultDispatcher-worker" and matches the
            // fixed text in the expected output.
            return Looper.getMainLooper().isCurrentThread() ? "main" : Thread.currentThread().getName().replaceAll("[-0-9]+$", "");
        }

        /**
         * Both overloads take one argument, so the returned word shows which one the bridge picked
         * for a string and for a number.
         */
        public static String over(int x) { return "int"; }
        public static String over(String x) { return "String"; }

        public void nothing() { }

        /**
         * Throws, so the script sees the bridge's "Exception occurred while calling ..." message.
         */
        public static void fail(String why) { throw new IllegalStateException(why); }

        public static String types(byte b, short s, char c, long l, float f, double d, boolean z,
                                   Integer boxed, Character ch, String str, int[] ints, Runnable r, Object o) {
            // Runs the converted script function, which sets ran in the script; the returned text
            // then shows each argument after conversion, ending with the simple class name of the
            // object argument.
            r.run();
            return b + "," + s + "," + c + "," + l + "," + f + "," + d + "," + z + "," + boxed + "," + ch + ","
                    + str + "," + Arrays.toString(ints) + "," + o.getClass().getSimpleName();
        }

        /**
         * Varargs, so the script passes the parts as separate trailing arguments.
         */
        public static String join(String separator, String... parts) { return String.join(separator, parts); }

        @Override
        public void close() { closed++; }

        /**
         * Public and nested, so it appears as F.Inner; the private Hidden below must not appear.
         */
        public static class Inner { }

        private static class Hidden { }
    }

    /** A Java event source as the module's callers write one: it fires from a thread of its own. */
    public static class Source implements V8EventSource {
        /**
         * A copy-on-write list lets the firing thread iterate while the script's thread adds
         * callbacks.
         */
        public final List<EventCallback> callbacks = new CopyOnWriteArrayList<>();

        @Override
        public void addEventCallback(EventCallback callback) {
            callbacks.add(callback);
        }

        public void fire(int count) {
            // Firing from a new thread makes the bridge carry each event over to the script's
            // thread, which the listener checks by printing the thread name.
            new Thread(() -> {
                for (int i = 0; i < count; i++) {
                    for (EventCallback callback : callbacks) {
                        // Each tick carries its index and "x" plus that index; after count ticks,
                        // one done event with no arguments follows.
                        callback.onEvent("tick", new Object[]{i, "x" + i});
                    }
                }
                callbacks.forEach(callback -> callback.onEvent("done", new Object[0]));
            }).start();
        }
    }

    /**
     * The prelude is prepended to each script so it can use F; the log is passed as the failure
     * message, so a script error shows what was printed.
     */
    private String run(String script) throws IOException {
        ExecutionConfig config = new ExecutionConfig();
        String prelude = "const F = $java.use('bridge.JavaBridgeTest$Fixture');\n";
        ScriptExecution execution = Scripts.run(Scripts.write(dir.getRoot(), "bridge.js", prelude + script), config);
        assertNull(Scripts.log(execution), execution.getError());
        return Scripts.log(execution);
    }

    @Test
    public void theSampleComputesInJavaFromItsArguments() throws IOException {
        ExecutionConfig config = new ExecutionConfig();
        // With these numbers the script sorts to 12, 5, 3, -1, squares to 144, 25, 9, 1, and sums
        // the squares to 144 + 25 + 9 + 1 = 179.
        config.setArgument("argv", new String[]{"3", "-1", "12", "5"});
        ScriptExecution execution = Scripts.run(new File("examples/java.js"), config);
        assertNull(execution.getError());
        assertEquals("sorted by Java, largest first: [12, 5, 3, -1]\n"
                + "squares in a Java int[]: [144, 25, 9, 1]\n"
                + "sum of the squares, computed off the script's thread: 179", Scripts.log(execution));
    }

    @Test
    public void aClassShowsItsPublicStaticsNestedClassesAndSuperclassesOnly() throws IOException {
        // Public statics, the nested class, inherited members and instanceof work; the JsHidden
        // method, the package-private method, the JsHidden field and the private class all show as
        // undefined.
        assertEquals("fixture 42 bridge.JavaBridgeTest$Fixture$Inner base base-static true"
                        + " undefined undefined undefined undefined",
                run("console.log(F.NAME, F.twice(21), F.Inner.$javaClassName, new F(1).base(), F.baseStatic(),"
                        + " new F(1) instanceof $java.use('bridge.JavaBridgeTest$Base'),"
                        + " typeof F.secret, typeof F.packageStatic, typeof new F(1).hidden, typeof F.Hidden);"));
    }

    @Test
    public void objectsAreCreatedOnTheScriptsThreadOnIoAndOnTheUiThread() throws IOException {
        // The new operator builds on the script's own thread, 'io' builds synchronously on a
        // dispatcher worker (suffix stripped by the regex), and 'ui' returns a promise for an
        // object built on the main thread.
        assertEquals("1 false Script-bridge\n2 false DefaultDispatcher-worker\n3 true",
                run("const io = $java.create(F, [2], 'io');\n"
                        + "console.log(new F(1).value, new F(1).onMain, new F(1).thread);\n"
                        + "console.log(io.value, io.onMain, io.thread.replace(/-[0-9]+$/, ''));\n"
                        + "$java.create(F, [3], 'ui').then(f => console.log(f.value, f.onMain));"));
    }

    @Test
    public void methodsRunInEachDispatcherModeAndReportErrors() throws IOException {
        // 'ui-sync' returns the value directly while 'ui' and 'io' return promises joined here; a
        // void method yields undefined, and the function-and-object call matches no overload of
        // over.
        assertEquals("Script-bridge main String int undefined\n"
                        + "Exception occurred while calling public static void bridge.JavaBridgeTest$Fixture.fail(java.lang.String)\n"
                        + "JavaScript argument types (function, object) is not matching java method signtures, tried:\n"
                        + "main,DefaultDispatcher-worker",
                run("console.log(F.where(), $java.call(F, 'where', [], 'ui-sync'), F.over('1'), F.over(1), new F(1).nothing());\n"
                        + "for (const call of [() => F.fail('boom'), () => F.over(() => 1, {})]) {\n"
                        + "  try { call(); } catch (e) { console.log(e.message.split('\\n')[0].trim()); }\n"
                        + "}\n"
                        + "Promise.all(['ui', 'io'].map(d => $java.call(F, 'where', [], d))).then(r => console.log(r.join()));"));
    }

    @Test
    public void fieldsAreReadAndWrittenButAFinalOneIsNot() throws IOException {
        // 5.7 is stored as 5 in the int field, and the Java-side assertion below confirms that the
        // write reached the class.
        assertEquals("5 9 fixture\nfinal field bridge.JavaBridgeTest$Fixture.NAME can not be written",
                run("const f = new F(1);\nF.counter = 5.7; f.value = 9;\nconsole.log(F.counter, f.value, F.NAME);\n"
                        + "try { F.NAME = 'x'; } catch (e) { console.log(e.message); }"));
        assertEquals(5, Fixture.counter);
    }

    @Test
    public void javaArrayElementsAreReadAndWrittenAsTheComponentType() throws IOException {
        // Writes are converted to the component type: 7.9 becomes 7, 98 becomes 'b', 5 becomes "5"
        // in the String array, and the unwritten element reads as null.
        assertEquals("[0, 7, 0] 3 7 [a, b] 5|null",
                run("const A = $java.use('java.lang.reflect.Array'), Arrays = $java.use('java.util.Arrays');\n"
                        + "const ints = A.newInstance($java.use('java.lang.Integer').TYPE, 3);\n"
                        + "const chars = A.newInstance($java.use('java.lang.Character').TYPE, 2);\n"
                        + "const strings = A.newInstance($java.use('java.lang.Class').forName('java.lang.String'), 2);\n"
                        + "ints[1] = 7.9; chars[0] = 'a'; chars[1] = 98; strings[0] = 5;\n"
                        + "console.log(Arrays.toString(ints), ints.length, ints[1], Arrays.toString(chars), strings[0] + '|' + strings[1]);"));
    }

    @Test
    public void anyThreadWrappersAreCalledFromOtherThreadsAndValueHoldersKeepJsValues() throws IOException {
        // valueHolder returns the identical JS object; the false anyThread callback ran on the
        // script's thread, and the true one returned its value to a Java thread; the long timer
        // keeps the script alive until cleared.
        assertEquals("true\nqueued Script-bridge\nwaited 42",
                run("const list = new ($java.use('java.util.ArrayList'))(), value = {n: 1};\n"
                        + "list.add($java.valueHolder(value));\nconsole.log(list.get(0).getValue() === value);\n"
                        + "const Thread = $java.use('java.lang.Thread');\n"
                        + "const queued = new Promise(resolve => new Thread($java.anyThread(() => resolve(Thread.currentThread().getName()), false)).start());\n"
                        + "const waited = $java.use('java.util.concurrent.CompletableFuture').supplyAsync($java.anyThread(() => 'waited ' + (41 + 1), true));\n"
                        + "const timer = setTimeout(() => {}, 60000);\n"
                        + "queued.then(name => console.log('queued', name)).then(() => $java.call(waited, 'get', [], 'io'))"
                        + ".then(v => { console.log(v); clearTimeout(timer); });"));
    }

    @Test
    public void trackedObjectsMapBackAndAreClosedWhenTheScriptDropsThem() throws IOException {
        // Reset because closed is static and other tests may have left it non-zero.
        Fixture.closed = 0;
        // Equal identity hashes show the same Java object mapping back; the unreferenced F(2) is
        // collected by forced gc polled every 20 ms for up to 30 s, giving one close while kept
        // stays readable.
        assertEquals("true\nclosed 1 1",
                run("require('v8').setFlagsFromString('--expose-gc');\nconst gc = require('vm').runInNewContext('gc');\n"
                        + "const kept = new F(1), list = new ($java.use('java.util.ArrayList'))(), System = $java.use('java.lang.System');\n"
                        + "list.add(kept);\nconsole.log(System.identityHashCode(list.get(0)) === System.identityHashCode(kept));\n"
                        + "(() => new F(2))();\n"
                        + "const t0 = Date.now();\n"
                        + "(function check() {\n"
                        + "  gc();\n"
                        + "  if (F.closed === 0 && Date.now() - t0 < 30000) {\n"
                        + "    setTimeout(check, 20);\n"
                        + "  } else {\n"
                        + "    console.log('closed', F.closed, kept.value);\n"
                        + "  }\n"
                        + "})();"));
    }

    @Test
    public void anEventSourcesEventsReachItsListenersOnTheScriptsThread() throws IOException {
        // The interval keeps the script alive until the done listener clears it; ticks 0 and 1
        // both arrive on the script's thread.
        assertEquals("tick 0 x0 Script-bridge\ntick 1 x1 Script-bridge\ndone 1",
                run("const s = new ($java.use('bridge.JavaBridgeTest$Source'))(), Thread = $java.use('java.lang.Thread');\n"
                        + "const keep = setInterval(() => {}, 1000);\n"
                        + "const tick = (i, x) => console.log('tick', i, x, Thread.currentThread().getName());\n"
                        + "s.on('tick', tick).once('done', () => { s.off('tick', tick); console.log('done', s.callbacks.size()); clearInterval(keep); });\n"
                        + "s.fire(2);"));
    }

    @Test
    public void argumentsAreConvertedToTheParameterTypes() throws IOException {
        // Expected conversions: 'c' to char, 4 to long, 7 to Integer, 'd' to Character, 8 to
        // String, [1, 2] to int[], the arrow function to a Runnable that runs, and {} to a
        // V8Object.
        assertEquals("ran 1,2,c,4,5.5,6.25,true,7,d,8,[1, 2],V8Object a-b-c",
                run("let ran = false;\n"
                        + "const text = F.types(1, 2, 'c', 4, 5.5, 6.25, true, 7, 'd', 8, [1, 2], () => { ran = true; }, {});\n"
                        + "console.log(ran ? 'ran' : 'not run', text, F.join('-', 'a', 'b', 'c'));"));
    }
}
