/*
 * Checks the objects scripts reach through __builtIns by running whole scripts and reading what
 * they print. Each test goes through the private run helper. It takes inline source, written to
 * t.js in the temporary folder, or a path ending in ".js" under the working directory. It passes
 * argv, runs the file with Scripts.run and returns the console log followed by an "error: ..."
 * line, so one string carries both output and failure. setUp initialises LormeRex with
 * Robolectric's application before every test. Effects outside the script, such as toasts,
 * foreground notifications and registered receivers, are read from Robolectric shadows once run
 * returns.
 */
package org.lormerex.autojspro.v8.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pridavo.lormerex.LormeRex;
import com.pridavo.lormerex.ScriptService;
import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.execution.ScriptExecution;
import com.pridavo.view.accessibility.AccessibilityService;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import execution.ExecutionManager;
import host.JavetRobolectricTestRunner;
import host.ScreenCapture;
import host.Scripts;

/** The members of V8LormeRexGlobal.BuiltInObjects and the receivers, called by scripts. */
@RunWith(JavetRobolectricTestRunner.class)
@Config(shadows = {ScreenCapture.ShadowScreenshotService.class, ScreenCapture.ShadowHardwareBitmap.class})
public class BuiltInObjectsTest {
    // Each test gets a fresh root; every inline script in one test is written to the same t.js, so
    // a later run overwrites the earlier file.
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The app starts with this test's application (Robolectric makes one a test). */
    @Before
    public void setUp() {
        LormeRex.init(RuntimeEnvironment.getApplication());
    }

    // A string ending in ".js" is read as a path relative to the process directory (the examples
    // folder); anything else is script text. The varargs reach the script as the "argv" argument,
    // an empty array when none are given. A run without failure ends with "error: null", which the
    // tests use as their success check.
    private String run(String script, String... argv) throws IOException {
        File file = script.endsWith(".js") ? new File(script).getAbsoluteFile() : Scripts.write(dir.getRoot(), "t.js", script);
        ExecutionConfig config = new ExecutionConfig();
        config.setArgument("argv", argv);
        ScriptExecution execution = Scripts.run(file, config);
        return Scripts.log(execution) + "\nerror: " + execution.getError();
    }

    // Each part is checked on its own, and the whole log is the failure message, so a miss shows
    // everything the script printed.
    private static void contains(String log, String... parts) {
        for (String part : parts) {
            assertTrue(log, log.contains(part));
        }
    }

    @Test
    public void toastAndTopActivityOfAUiScript() throws IOException {
        // The "ui" first line makes this an activity script. __onResume calls the superclass
        // before anything else, then toasts text built in the script ("hello " + 3). After 100 ms
        // it compares the top activity with its own and finishes it, which lets the run end.
        String log = run("\"ui\";\nconst g = __builtIns.applicationGlobals;\n"
                + "require('ui').setMainActivity({\n"
                + "  __onResume() {\n"
                + "    this.activity.super_onResume();\n"
                + "    g.toast('hello ' + (1 + 2), 0);\n"
                + "    setTimeout(() => { console.log('top is this activity', g.topActivity().equals(this.activity)); this.activity.finish(); }, 100);\n"
                + "  },\n"
                + "});\n");
        contains(log, "top is this activity true", "error: null");
        // The toast is looked up by its final text, so this also checks the script's string
        // concatenation.
        assertTrue(ShadowToast.showedToast("hello 3"));
    }

    @Test
    public void engineServiceRunsASecondScriptAndTasksOnTheScriptThread() throws IOException {
        // The example receives "2" and "5" as argv; the expected lines include their sum, 7,
        // printed by the second script it starts.
        contains(run("examples/engine_service.js", "2", "5"), "second script ended: true, error: null, printed: sum of 2 numbers: 7",
                "handler task on this script's thread: true", "executor task on this script's thread: true");
    }

    @Test
    public void stopAllStopsEveryScriptWithOrWithoutWaiting() throws IOException, InterruptedException {
        // the other script says when it runs
        File forever = Scripts.write(dir.getRoot(), "forever.js",
                "$java.use('java.lang.System').setProperty('forever.js', 'running');\nsetInterval(() => {}, 1000);\n");
        // Both modes of stopAll run in turn, true first. Clearing the property each round makes
        // the poll wait for this round's forever.js rather than the previous one.
        for (String sync : new String[]{"true", "false"}) {
            System.clearProperty("forever.js");
            // The calling script starts forever.js with a config whose working directory is its
            // own process.cwd(). It polls every 20 ms until forever.js sets the system property or
            // 30 s pass, then logs how many engines run and calls stopAll.
            String log = run("const es = __builtIns.engineService, T = $java.use('com.pridavo.lormerex.execution.ScriptExecutionTask');\n"
                    + "const config = es.newExecutionConfig(); config.setWorkingDirectory(process.cwd());\n"
                    + "es.execute(new T(new ($java.use('com.pridavo.lormerex.script.JavaScriptFileSource'))('" + forever + "'), config));\n"
                    + "const t0 = Date.now(), check = setInterval(() => {\n"
                    + "  if ($java.use('java.lang.System').getProperty('forever.js') === 'running' || Date.now() - t0 > 30000) {\n"
                    + "    clearInterval(check);\n"
                    + "    console.log('running', es.getRunningEngines().size());\n"
                    + "    es.stopAll(" + sync + ");\n"
                    + "  }\n"
                    + "}, 20);\n");
            // Two engines: the calling script and forever.js.
            contains(log, "running 2");
            // with waiting the other one has ended before the calling script ends
            long deadline = System.currentTimeMillis() + 30_000;
            // Without waiting, the other engine may still be unwinding when run returns, so the
            // test polls up to 30 s for the registry to empty. With true, the loop is skipped and
            // the registry must already be empty.
            while (sync.equals("false") && !ExecutionManager.getInstance().getEngineRegistry().getEngines().isEmpty()
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertTrue(sync, ExecutionManager.getInstance().getEngineRegistry().getEngines().isEmpty());
        }
    }

    @Test
    public void theScriptServiceTheAppStartsGoesIntoAndOutOfTheForeground() throws IOException {
        // Each setForeground call is a separate script run; the service instance outlives both
        // runs, so its shadow shows the effect of each.
        run("__builtIns.scriptService.setForeground(true);\n");
        ScriptService service = ScriptService.getInstance();
        assertTrue(Shadows.shadowOf(service).getLastForegroundNotification() != null);
        assertFalse(Shadows.shadowOf(service).isForegroundStopped());
        run("__builtIns.scriptService.setForeground(false);\n");
        assertTrue(Shadows.shadowOf(service).isForegroundStopped());
    }

    @Test
    public void uiAddsAFloatyWindow() throws IOException {
        // Polls every 20 ms, up to 30 s, until the floaty window reports showing, logs the state,
        // then closes the window so the script can end.
        String log = run("const ctx = __builtIns.androidContext;\n"
                + "const view = new ($java.use('android.widget.TextView'))(ctx);\n"
                + "const w = new ($java.use('floaty.FloatyWindow'))(view);\n"
                + "__builtIns.ui.addFloatyWindow(w);\n"
                + "const t0 = Date.now(), check = setInterval(() => {\n"
                + "  if (w.isShowing() || Date.now() - t0 > 30000) {\n"
                + "    clearInterval(check);\n"
                + "    console.log('showing', w.isShowing());\n"
                + "    w.close();\n"
                + "  }\n"
                + "}, 20);\n");
        contains(log, "showing true");
    }

    @Test
    public void accessibilityServiceAwaitedThenScreenshotTakenOrRejected() throws IOException {
        // Destroying any service left from an earlier test makes the first run see the service
        // off, so the settings path is taken.
        if (AccessibilityService.getInstance() != null) {
            AccessibilityService.getInstance().onDestroy();
        }
        // off: the script opens the settings, the host's user switches the service on
        contains(run("examples/screenshot.js"), "opening the settings", "screenshot: 320x470");
        // already on: resolved at once; a failing capture rejects
        Shadows.shadowOf(AccessibilityService.getInstance()).setTakeScreenshotErrorCode(1);
        // The capture now fails with error code 1 and the service is already on, so no settings
        // are opened and the script reports the failure.
        String log = run("examples/screenshot.js");
        assertFalse(log, log.contains("opening the settings"));
        contains(log, "screenshot failed: ", "screenshot failed with error code 1");
    }

    @Test
    public void imgprocFindsColoursInAMatAndCopiesItToABitmap() throws IOException {
        // Arguments are mat width, height and the red pixel's x and y. With x = 0 the left
        // neighbour would sit at x = -1, outside the mat, so the combined search reports (-1, -1).
        contains(run("examples/find_color.js", "10", "7", "2", "4"), "red pixel found at (2, 4)",
                "red with grey on its left at (2, 4)", "bitmap 10x7, pixel there #fffa0a0a");
        // the left neighbour is outside the mat: not found
        contains(run("examples/find_color.js", "10", "7", "0", "4"), "red pixel found at (0, 4)",
                "red with grey on its left at (-1, -1)");
    }

    @Test
    public void receiversReachTheScriptThreadAndUnregisterOnceTheRuntimeIsGone() throws IOException {
        contains(run("examples/broadcast.js", "a", "b", "c"), "received examples.BROADCAST: \"a b c\" (3 words), on the script's thread: true",
                "notification receiver called for its id: true");
        // This script registers a receiver for "gone" and then ends, leaving the receiver
        // registered with the application after its runtime is destroyed.
        run("__builtIns.androidContext.registerReceiver(new ($java.use('org.lormerex.autojspro.v8.api.app.BroadcastReceiver'))("
                + "{ onReceive() {} }), new ($java.use('android.content.IntentFilter'))('gone'), 4);\n");
        assertTrue(hasReceiverFor("gone"));
        // The broadcast is delivered only when the main Looper idles; delivery to the receiver
        // whose runtime is gone unregisters it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("gone"));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(hasReceiverFor("gone"));
    }

    // Reads the application's registered receivers from its Robolectric shadow and matches on the
    // filter's action.
    private static boolean hasReceiverFor(String action) {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(action));
    }

    @Test
    public void gestureResultCallbackPassesOnCompletedAndCancelled() throws IOException {
        // The gesture has a single stroke, so both callbacks log a count of 1. $java.dispatch
        // sends each call to the callback through 'ui', and the two calls are awaited one after
        // the other.
        String log = run("const GD = $java.use('android.accessibilityservice.GestureDescription');\n"
                + "const path = new ($java.use('android.graphics.Path'))(); path.moveTo(1, 2);\n"
                + "const gesture = new GD.Builder().addStroke(new GD.StrokeDescription(path, 0, 100)).build();\n"
                + "const cb = new ($java.use('org.lormerex.autojspro.v8.api.accessibility.GestureResultCallback'))({\n"
                + "  onCompleted(g) { console.log('completed', g.getStrokeCount()); },\n"
                + "  onCancelled(g) { console.log('cancelled', g.getStrokeCount()); } });\n"
                + "(async () => { await $java.dispatch(cb, 'ui').onCompleted(gesture); await $java.dispatch(cb, 'ui').onCancelled(gesture); })();\n");
        contains(log, "completed 1", "cancelled 1", "error: null");
    }
}
