/*
 * Tests the Node engine's lifecycle by running scripts the way the app runs them. Scripts call
 * this class's static methods through the T prefix, $java.use('v8engine.EngineLifecycleTest').
 * Those methods make promises settled on other threads, force-stop the engine from another thread,
 * or leak a handle. run writes each script under a unique name and runs it with Scripts.run.
 * runHere instead creates, initialises, runs and destroys an engine directly on the test thread,
 * then checks that both thread-local runtime holders are cleared.
 */
package v8engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridavo.lormerex.engine.ScriptEngine;
import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.execution.ScriptExecution;
import com.pridavo.lormerex.execution.ScriptExecutionTask;
import com.pridavo.lormerex.script.JavaScriptFileSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.util.V8Promise;
import org.robolectric.shadows.ShadowLog;

import app.js.PlutoV8Runtime;
import execution.ExecutionManager;
import host.JavetRobolectricTestRunner;
import host.Scripts;
import logging.GlobalConsoleHolder;

/** The Node engine's lifecycle, each job run as the app runs it (ExecutionManager, the engine's thread). */
@RunWith(JavetRobolectricTestRunner.class)
public class EngineLifecycleTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Static so the thread started by stopFromAnotherThread can count its calls; the test that
     * reads it resets it first.
     */
    static final AtomicInteger stopCalls = new AtomicInteger();

    /** Called by scripts: a promise settled from another thread after ms; keepRunning as given. */
    public static V8Promise later(boolean keepRunning, boolean resolve, Object value, long ms) {
        // The runtime comes from the calling thread's thread-local, so this must be called from a
        // script. The new thread only sleeps and settles. A rejection carries
        // String.valueOf(value) as its message, e.g. "no".
        V8Promise promise = new V8Promise(PlutoV8Runtime.currentRuntime.get(), keepRunning);
        new Thread(() -> {
            sleep(ms);
            if (resolve) promise.resolve(value); else promise.reject(new IllegalStateException(String.valueOf(value)));
        }).start();
        return promise;
    }

    /** Called by scripts: a keep-running promise that nobody awaits, resolved after ms. */
    public static void keepRunning(long ms) {
        // Nothing awaits this promise, yet with keepRunning true it holds the event loop open
        // until it resolves ms later.
        later(true, true, null, ms);
    }

    /** Called by scripts: a Java thread calls the engine's forceStop every 100 ms until it is destroyed, at most times. */
    public static void stopFromAnotherThread(ScriptEngine<?> engine, int times) {
        // Each round sleeps 100 ms and then calls forceStop. The loop ends after times calls or
        // once the engine is destroyed, so times = 1 gives a single call about 100 ms in.
        new Thread(() -> {
            for (int i = 0; i < times && !engine.isDestroyed(); i++) {
                sleep(100);
                stopCalls.incrementAndGet();
                engine.forceStop();
            }
        }).start();
    }

    /** Called by scripts: a handle that nobody releases. */
    public static void leakAHandle() {
        // The handle is never closed, so destroying the runtime finds one object still alive.
        new V8Object(PlutoV8Runtime.currentRuntime.get());
    }

    /**
     * Turns interruption into an unchecked exception so the lambdas above can call it.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A nanoTime file name keeps scripts run in one test from overwriting each other.
     */
    ScriptExecution run(String script, ExecutionConfig config) throws IOException {
        return Scripts.run(Scripts.write(dir.getRoot(), "s" + System.nanoTime() + ".js", script), config);
    }

    static final String T = "const T = $java.use('v8engine.EngineLifecycleTest');\n";

    @Test
    public void putBeforeAndAfterTheRuntimeExists() throws IOException {
        ExecutionConfig config = new ExecutionConfig();
        // "before" is set as an argument before the runtime exists; the script puts "after" into
        // its own running engine, so 6 * 7 gives 42.
        config.setArgument("before", 6);
        ScriptExecution execution = run("__builtIns.engineService.myEngine().put('after', 7);\n"
                + "console.log('product', before * after);\n", config);
        assertNull(execution.getError());
        assertTrue(Scripts.log(execution), Scripts.log(execution).contains("product 42"));
    }

    @Test
    public void aSecondScriptRunsOnTheRunningEngineAndItsFailureIsRethrownAfterTheLoop() throws IOException {
        // Both files share this text. With first starting at 1, second.js logs 1 and leaves first
        // at 2, which passes the check. again.js logs 2, raises first to 3 and throws, and that
        // error is expected on the execution once the loop ends.
        String text = "console.log('second sees', first++);\nif (first > 2) {\n  throw new Error('second failed');\n}\n";
        File second = Scripts.write(dir.getRoot(), "second.js", text);
        File again = Scripts.write(dir.getRoot(), "again.js", text);
        // second.js runs through the executor at once; again.js goes through the executor from a
        // zero-delay timer, so it runs after second.js.
        ScriptExecution execution = run("globalThis.first = 1;\n"
                + "const Src = $java.use('com.pridavo.lormerex.script.JavaScriptFileSource');\n"
                + "const engine = __builtIns.engineService.myEngine();\n"
                + "const executor = __builtIns.engineService.executor();\n"
                + "executor.execute(() => engine.execute(new Src(" + quote(second.getPath()) + ")));\n"
                + "setTimeout(() => executor.execute(() => engine.execute(new Src(" + quote(again.getPath()) + "))), 0);\n",
                new ExecutionConfig());
        assertTrue(Scripts.log(execution), Scripts.log(execution).contains("second sees 1\nsecond sees 2"));
        assertNotNull(execution.getError());
        assertTrue(String.valueOf(execution.getError()), execution.getError().getMessage().contains("second failed"));
    }

    @Test
    public void emitJsonAndBroadcastDeliverEventsWithTheirArguments() throws IOException {
        // emitJson passes parsed JSON, so a.x + b[0] + b[1] = 1 + 2 + 3 = 6. Broadcast.send passes
        // the map and list, giving 3 + 4 + 5 = 12, and the script logs send's return value.
        ScriptExecution execution = run("const Broadcast = $java.use('com.pridavo.lormerex.core.boardcast.Broadcast');\n"
                + "const engine = __builtIns.engineService.myEngine();\n"
                + "events.on('sum', (a, b) => console.log('sum', a.x + b[0] + b[1]));\n"
                + "engine.emitJson('sum', ['{\"x\":1}', '[2,3]']);\n"
                + "const map = new ($java.use('java.util.HashMap'))(); map.put('x', 3);\n"
                + "console.log('taken by', Broadcast.send('sum', map, $java.use('java.util.Arrays').asList([4, 5])));\n", new ExecutionConfig());
        assertNull(execution.getError());
        String log = Scripts.log(execution);
        assertTrue(log, log.contains("sum 6\nsum 12\ntaken by 1"));
    }

    @Test
    public void promisesSettleIntoTheScriptAndKeepRunningHoldsTheLoopUntilSettled() throws IOException {
        // Both awaited promises settle after 50 ms; only keepRunning(500) keeps the process alive
        // long enough for the exit handler to see at least 400 ms elapsed.
        ScriptExecution execution = run(T + "const t0 = Date.now();\n"
                + "process.on('exit', () => console.log('alive for', Date.now() - t0 >= 400));\n"
                + "(async () => {\n"
                + "  console.log('resolved', await T.later(false, true, 'ok', 50));\n"
                + "  try { await T.later(false, false, 'no', 50); } catch (e) { console.log('rejected', e.message); }\n"
                + "})();\n"
                + "T.keepRunning(500);\n", new ExecutionConfig());
        assertNull(execution.getError());
        String log = Scripts.log(execution);
        assertTrue(log, log.contains("resolved ok"));
        // "rejected" and "no" are checked separately, so the exact form of the printed message
        // does not matter.
        assertTrue(log, log.contains("rejected") && log.contains("no"));
        assertTrue(log, log.contains("alive for true"));
    }

    @Test
    public void forceStopFromAnotherThreadEndsAnEndlessLoopAndAPendingTimer() throws IOException {
        // the first three calls post process.exit, which a busy loop never lets run; the fourth
        // terminates it, here inside a timer callback, where Node must not abort the process
        stopCalls.set(0);
        // The stopper starts inside the timer callback, and the 1000-call limit means it keeps
        // going until the engine is destroyed.
        ScriptExecution loop = run(T + "setTimeout(() => {\n"
                + "  T.stopFromAnotherThread(__builtIns.engineService.myEngine(), 1000);\n"
                + "  console.log('looping');\n"
                + "  while (true) {}\n"
                + "}, 10);\n", new ExecutionConfig());
        assertTrue(Scripts.log(loop), Scripts.log(loop).contains("looping"));
        // The busy loop ends only with the fourth call, so at least four must have been made.
        assertTrue("calls: " + stopCalls, stopCalls.get() >= 4);
        // a single call ends a pending timer through process.exit
        ScriptExecution timer = run(T + "T.stopFromAnotherThread(__builtIns.engineService.myEngine(), 1);\n"
                + "process.on('exit', code => console.log('exit', code));\n"
                + "setInterval(() => console.log('tick'), 30);\n", new ExecutionConfig());
        assertNull(timer.getError());
        assertTrue(Scripts.log(timer), Scripts.log(timer).endsWith("exit -9000"));
    }

    @Test
    public void destroyReleasesTheRuntimeReportsLeaksAndFreesTheThread() throws IOException {
        List<String> javet = new ArrayList<>();
        // Collects every message sent to the root java.util.logging logger while the two engines
        // run.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                javet.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("").addHandler(handler);
        try {
            // two engines one after the other on this thread, as a Looper runs UI scripts
            runHere("const list = new ($java.use('java.util.ArrayList'))(); list.add(String(list));\n"
                    + "events.on('e', () => {}); __builtIns.engineService.myEngine().emitJson('e', ['{}']);\n");
            // After the clean engine there must be no leak messages in either log.
            assertEquals(javet.toString(), 0, javet.stream().filter(m -> m.contains("V8 object(s) not recycled")).count());
            assertEquals(0, ShadowLog.getLogsForTag("PlutoV8").size());
            runHere(T + "T.leakAHandle();\n");
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
        // The leaked handle is reported as the first message under the PlutoV8 tag.
        assertEquals("1 Object(s) still exist in runtime", ShadowLog.getLogsForTag("PlutoV8").get(0).msg);
    }

    /**
     * Drives the engine itself on the calling thread: create from the registry, init, execute the
     * source, destroy.
     */
    void runHere(String script) throws IOException {
        File file = Scripts.write(dir.getRoot(), "d" + System.nanoTime() + ".js", script);
        JavaScriptFileSource source = new JavaScriptFileSource(file);
        ScriptEngine<?> engine = ExecutionManager.getInstance().getEngineRegistry().createEngineOf(new ScriptExecutionTask(source, new ExecutionConfig()));
        engine.init();
        ((RenreNorScriptEngine) engine).execute(source);
        engine.destroy();
        // Both thread-locals must be empty after destroy, so a following engine on the same thread
        // starts without a stale runtime.
        assertNull(PlutoJS.current.get());
        assertNull(PlutoV8Runtime.currentRuntime.get());
    }

    @Test
    public void messagesReachTheConsoleByLevelAndErrorsAreRethrownOrPrinted() throws IOException {
        // The console may call the listener from the engine's thread, so additions are
        // synchronised.
        List<String> global = new ArrayList<>();
        kotlin.jvm.functions.Function2<Integer, String, kotlin.Unit> listener = (level, line) -> {
            synchronized (global) {
                global.add(level + " " + line);
            }
            return kotlin.Unit.INSTANCE;
        };
        // The listener is removed in finally, so a failing run leaves no listener on the
        // process-wide console.
        GlobalConsoleHolder.getInstance().getConsole().addListener(listener);
        ScriptExecution execution;
        try {
            execution = run("process.emitWarning('careful');\n"
                    + "process.stdout.write('native out\\n'); process.stderr.write('native err\\n');\n"
                    + "__builtIns.engineService.executor().execute(() => { throw new Error('task failed'); });\n"
                    + "setTimeout(() => { throw new Error('late failure'); }, 20);\n", new ExecutionConfig());
        } finally {
            GlobalConsoleHolder.getInstance().getConsole().removeListener(listener);
        }
        String text = String.join("\n", global);
        // Each line carries the level number the console passed; a warning, stdout and stderr each
        // arrive with their own level.
        assertTrue(text, text.contains("5 Message: careful"));
        assertTrue(text, text.contains("3 native out\n"));
        assertTrue(text, text.contains("6 native err"));
        assertTrue(text, text.contains("6 ") && text.contains("task failed"));
        // The executor task's failure is only printed, while the timer's later throw becomes the
        // execution's error.
        assertTrue(String.valueOf(execution.getError()), execution.getError() instanceof V8MessageException);
        assertTrue(execution.getError().getMessage(), execution.getError().getMessage().contains("late failure"));
    }

    /**
     * Backslashes are doubled before quotes are escaped, so a path like C:\a'b becomes 'C:\\a\'b'
     * in the script source.
     */
    static String quote(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
