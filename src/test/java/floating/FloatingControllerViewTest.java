/*
 * Drives the floating control bar of a script file under Robolectric. bar writes the script,
 * builds a FloatingWindowController for it, and hands that controller to a new
 * FloatingControllerView, keeping it in a field for assertions. The tests click the run/stop,
 * edit, log, arrow and exit controls, then use FloatingBarHost to wait on or inspect the run
 * state, the console, the bottom sheet and the floating window.
 */
package floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pridavo.lormerex.R;
import com.pridavo.lormerex.core.console.LogView;
import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.extension.FloatingControllerView;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;
import logging.GlobalConsoleHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import floaty.FloatyWindow;
import host.FloatingBarHost;
import host.JavetRobolectricTestRunner;
import host.Scripts;

/** The floating control bar of a script file. */
@RunWith(JavetRobolectricTestRunner.class)
public class FloatingControllerViewTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Set by bar and read by the assertions of the same test.
     */
    private FloatingWindowController controller;

    private FloatingControllerView bar(String script) throws IOException {
        File file = Scripts.write(dir.getRoot(), "bar-script.js", script);
        ExecutionConfig config = new ExecutionConfig();
        // The working directory is the project directory.
        config.setWorkingDirectory(System.getProperty("user.dir"));
        controller = new FloatingWindowController(file, config);
        return new FloatingControllerView(RuntimeEnvironment.getApplication(), controller, controller);
    }

    @Test
    public void runStartsTheScriptAndWhileRunningTheSameButtonStopsIt() throws IOException {
        // The interval keeps the script running until the bar stops it.
        FloatingControllerView bar = bar("let i = 0; setInterval(() => console.log('bar tick ' + ++i), 50);\n");
        ImageView runOrStop = bar.findViewById(R.id.runOrStop);
        assertEquals("bar-script.js", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        assertTrue(FloatingBarHost.shows(runOrStop, R.drawable.round_play_arrow_20));
        runOrStop.performClick();
        // Waits up to 30 s for two ticks in the global console, so the script has surely started
        // before the state and icon are checked.
        assertTrue(FloatingBarHost.idleUntil(() -> String.join("\n", GlobalConsoleHolder.getInstance().getConsole().getLog()).contains("bar tick 2"), 30_000));
        assertEquals(RunState.RUNNING, controller.getState().getValue());
        assertTrue(FloatingBarHost.shows(runOrStop, R.drawable.round_stop_20));
        // The same button now stops the run, after which the execution must be done and the play
        // icon must return.
        runOrStop.performClick();
        assertTrue(FloatingBarHost.idleUntil(() -> controller.getState().getValue() == RunState.STOPPED, 30_000));
        assertTrue(controller.getExecution().isDone());
        assertTrue(FloatingBarHost.shows(runOrStop, R.drawable.round_play_arrow_20));
    }

    @Test
    public void editShowsOnlyWhileItHasAHandler() throws IOException {
        FloatingControllerView bar = bar("");
        View edit = bar.findViewById(R.id.edit);
        assertEquals(View.GONE, edit.getVisibility());
        int[] clicks = new int[1];
        // The handler is a Kotlin function type, so the lambda returns Unit.INSTANCE; setting it
        // shows the button and setting null hides it again.
        bar.setOnEditClick(() -> {
            clicks[0]++;
            return Unit.INSTANCE;
        });
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        bar.setOnEditClick(null);
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(1, clicks[0]);
    }

    @Test
    public void logOpensAFixedExpandedSheetWithTheConsoleWhoseMenuItemDismissesIt() throws IOException {
        FloatingControllerView bar = bar("");
        // Logged before the click so the sheet's LogView already holds this line.
        GlobalConsoleHolder.getInstance().getConsole().log("a line for the sheet");
        bar.findViewById(R.id.log).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getBehavior().getState());
        assertFalse(sheet.getBehavior().isDraggable());
        LogView logView = FloatingBarHost.find(sheet.getWindow().getDecorView(), LogView.class);
        assertTrue(logView.getLogText().contains("a line for the sheet"));
        // Running the menu action by id dismisses the sheet.
        FloatingBarHost.find(logView, Toolbar.class).getMenu().performIdentifierAction(R.id.action_open_by_other_apps, 0);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void showPutsTheBarInAFloatyWindowWhoseArrowCollapsesAndExpandsItAndExitClosesIt() throws IOException {
        File file = Scripts.write(dir.getRoot(), "bar-script.js", "");
        // show builds the bar inside a floaty window, which becomes visible only after the main
        // looper runs, hence the wait.
        FloatyWindow window = FloatingWindowController.show(RuntimeEnvironment.getApplication(), file, new ExecutionConfig());
        assertTrue(FloatingBarHost.idleUntil(window::isShowing, 30_000));
        FloatingControllerView bar = (FloatingControllerView) window.getView();
        assertTrue(bar.isAttachedToWindow());
        // The first click on the arrow hides the buttons and title and starts an animation, and
        // the second click shows them again.
        bar.getActionView().performClick();
        assertEquals(View.GONE, bar.findViewById(R.id.buttonContainer).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.title).getVisibility());
        assertTrue(bar.getActionView().getAnimation() != null);
        bar.getActionView().performClick();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.buttonContainer).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.title).getVisibility());
        bar.findViewById(R.id.exit).performClick();
        assertTrue(FloatingBarHost.idleUntil(() -> !window.isShowing(), 30_000));
        // Exit closes the window and cancels the controller's coroutine scope.
        assertFalse(CoroutineScopeKt.isActive(bar.getController()));
    }
}
