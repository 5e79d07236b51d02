/*
 * Runs UI scripts, whose first line is "ui", through Scripts.run and checks the activity, the main
 * Looper and two logs. Scripts.log holds what the script's own console printed. globalLog holds
 * the shared console of GlobalConsoleHolder, where the tests expect errors thrown by script
 * handlers to appear while the execution itself ends without an error. One test builds
 * V8ScriptExecuteActivity directly with Robolectric, with no script, to check how it finishes when
 * the intent lacks an id or no engine runs.
 */
package ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.execution.ScriptExecution;

import java.io.File;
import java.io.IOException;

import logging.GlobalConsoleHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.api.ui.V8ScriptExecuteActivity;
import org.robolectric.Robolectric;

import host.JavetRobolectricTestRunner;
import host.Scripts;

/** UI scripts ("ui"; first line) run on the main Looper behind V8ScriptExecuteActivity. */
@RunWith(JavetRobolectricTestRunner.class)
public class UiScriptTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Joins every line the process-wide console holds, one per line.
     */
    private static String globalLog() {
        return String.join("\n", GlobalConsoleHolder.getInstance().getConsole().getLog());
    }

    /**
     * Always sets the working directory, even though Scripts.run would only fill it when null.
     */
    private ScriptExecution run(File file, String... argv) {
        ExecutionConfig config = new ExecutionConfig();
        config.setArgument("argv", argv);
        // Node's chdir moves the whole process: keep it out of the temporary folder
        config.setWorkingDirectory(System.getProperty("user.dir"));
        return Scripts.run(file, config);
    }

    @Test
    public void theActivityShowsATextFromTheInputAndTheScriptsGrid() {
        ScriptExecution execution = run(new File("examples/ui_grid.js").getAbsoluteFile(), "4", "tiles");
        // A UI script's execution is the activity launcher type, not a plain execution.
        assertTrue(execution instanceof V8ScriptExecuteActivity.ActivityLauncher);
        assertNull(execution.getError());
        String log = Scripts.log(execution);
        assertTrue(log, log.contains("4 tiles, sum 30"));
        assertTrue(log, log.contains("grid shows 4 of 4 items, first \"#1: 1\""));
    }

    @Test
    public void theEventLoopLeavesTheLooperFreeWhileATimerWaits() throws IOException {
        // The script posts a runnable to the main Looper and polls every 20 ms, giving up after 30
        // s. If the event loop held the Looper while a timer waited, the runnable would not run
        // and the log would say false.
        File file = Scripts.write(dir.getRoot(), "loop.js", "\"ui\";\n"
                + "const Handler = $java.use('android.os.Handler');\n"
                + "const Looper = $java.use('android.os.Looper');\n"
                + "let ran = false;\n"
                + "new Handler(Looper.getMainLooper()).post(() => { ran = true; });\n"
                + "const t0 = Date.now(), check = setInterval(() => {\n"
                + "  if (ran || Date.now() - t0 > 30000) {\n"
                + "    clearInterval(check);\n"
                + "    console.log('looper ran while a timer waited:', ran);\n"
                + "  }\n"
                + "}, 20);\n");
        String log = Scripts.log(run(file));
        assertTrue(log, log.contains("looper ran while a timer waited: true"));
    }

    @Test
    public void aThrowingHandlerFinishesTheActivityAndTheSuperclassStillRuns() {
        // The example is given two arguments. Its resume handler throws, and that message lands in
        // the global log, not in the execution's error.
        ScriptExecution execution = run(new File("examples/ui_resume_error.js").getAbsoluteFile(), "a", "b");
        assertNull(execution.getError());
        assertTrue(globalLog(), globalLog().contains("cannot resume with 2 argument(s)"));
        assertTrue(Scripts.log(execution), Scripts.log(execution).contains("destroyed, finishing: true"));
    }

    @Test
    public void aDefinitionThatThrowsFinishesTheActivityWithTheError() throws IOException {
        // The timer is scheduled before the constructor throws, so it still fires. It logs whether
        // the activity is finishing and calls process.exit so the run ends.
        File file = Scripts.write(dir.getRoot(), "throwing.js", "\"ui\";\n"
                + "require('ui').setMainActivity(class {\n"
                + "  constructor(activity) {\n"
                + "    setTimeout(() => { console.log('finishing:', activity.isFinishing()); process.exit(); }, 0);\n"
                + "    throw new Error('no delegate');\n"
                + "  }\n"
                + "});\n");
        ScriptExecution execution = run(file);
        assertNull(execution.getError());
        assertTrue(globalLog(), globalLog().contains("no delegate"));
        assertTrue(Scripts.log(execution), Scripts.log(execution).contains("finishing: true"));
    }

    @Test
    public void withoutAnIdOrAnEngineTheActivityFinishesWithTheMessage() {
        // An intent with no extras has no activity id, so the activity finishes at create.
        V8ScriptExecuteActivity noId = Robolectric.buildActivity(V8ScriptExecuteActivity.class, new Intent()).create().get();
        assertTrue(noId.isFinishing());
        assertTrue(globalLog(), globalLog().contains("no activity id: intent = "));
        // With an id of "main" but no engine running, the activity also finishes, now with the
        // engine message.
        Intent main = new Intent().putExtra("lormerex.ACTIVITY_ID", "main");
        assertTrue(Robolectric.buildActivity(V8ScriptExecuteActivity.class, main).create().get().isFinishing());
        assertTrue(globalLog(), globalLog().contains("no V9 engine running"));
    }

    @Test
    public void aWebViewExchangesEventsWithThePage() throws IOException {
        // Shadow.extract gives the Robolectric shadow of the web view, which plays the page.
        // Emitting 'sum' through the '$events' interface calls the script's listener with JSON
        // text (2 + 3 = 5), and its throw goes to the global log. A DeadRuntimeException passed to
        // onError is expected to leave no trace there. The page answers eval with the text it was
        // asked to run, so the resolved value is "6 * 7".
        File file = Scripts.write(dir.getRoot(), "web.js", "\"ui\";\n"
                + "const ScriptWebView = $java.use('org.lormerex.autojspro.v8.api.ui.ScriptWebView');\n"
                + "const Shadow = $java.use('org.robolectric.shadow.api.Shadow');\n"
                + "const Dead = $java.use('org.lormerex.autojspro.v8.j2v8.DeadRuntimeException');\n"
                + "require('ui').setMainActivity({ __onCreate(s) {\n"
                + "  const activity = this.activity; activity.super_onCreate(s);\n"
                + "  const web = new ScriptWebView(activity); activity.setContentView(web);\n"
                + "  web.on('sum', json => { const v = JSON.parse(json); console.log('page sent', v.a + v.b); throw new Error('listener broke'); });\n"
                + "  const page = Shadow.extract(web);\n"
                + "  page.getJavascriptInterface('$events').emit('sum', '{\"a\":2,\"b\":3}');\n"
                + "  web.onError(new Dead('dead runtime dropped'));\n"
                + "  console.log('quoted', web.escapeToStr(\"it's\"));\n"
                + "  web.eval('6 * 7').then(r => { console.log('page asked', r); activity.finish(); });\n"
                + "  // the page answers with the script it was asked to evaluate\n"
                + "  web.post(() => page.getLastEvaluatedJavascriptCallback().onReceiveValue(page.getLastEvaluatedJavascript()));\n"
                + "} });\n");
        String log = Scripts.log(run(file));
        // In Java source the expected text is quoted 'it\'s', with the apostrophe escaped.
        assertTrue(log, log.contains("page sent 5") && log.contains("quoted 'it\\'s'") && log.contains("page asked 6 * 7"));
        assertTrue(globalLog(), globalLog().contains("listener broke"));
        assertFalse(globalLog(), globalLog().contains("dead runtime dropped"));
    }
}
