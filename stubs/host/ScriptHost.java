/*
 * Part of the stand-in for the Android host (see ScriptLauncher): runs one script file through
 * ExecutionManager inside Robolectric, keeping the main Looper running until the execution ends.
 * For a UI script it lets the host create the activity that the app started and prints its views;
 * it creates the services that the app starts.
 */
package host;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.execution.ScriptExecution;
import com.pridavo.lormerex.execution.ScriptExecutionTask;
import com.pridavo.view.accessibility.AccessibilityService;
import com.pridavo.lormerex.script.JavaScriptFileSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import contextutil.AppHolder;

import execution.ExecutionManager;

@RunWith(JavetRobolectricTestRunner.class)
@Config(shadows = {ScreenCapture.ShadowScreenshotService.class, ScreenCapture.ShadowHardwareBitmap.class})
public class ScriptHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() {
        String[] args = System.getProperty(ScriptLauncher.ARGS_PROPERTY).split("\n");
        File file = new File(args[0]).getAbsoluteFile();
        ExecutionConfig config = new ExecutionConfig();
        config.setArgument("argv", Arrays.copyOfRange(args, 1, args.length));
        // relative paths in the arguments mean what they mean where the launcher was started
        config.setWorkingDirectory(System.getProperty("lormerex.cwd"));
        ScriptExecution execution = run(new ScriptExecutionTask(new JavaScriptFileSource(file), config), 0);
        if (execution.getError() != null) {
            System.exit(1);
        }
    }

    /**
     * Executes the task and keeps the main Looper going (the host's part) until it ends or
     * timeoutMillis (0: no limit) pass; an activity the app starts is created and shown.
     */
    public static ScriptExecution run(ScriptExecutionTask task, long timeoutMillis) {
        ScriptExecution execution = ExecutionManager.getInstance().execute(task);
        long deadline = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : Long.MAX_VALUE;
        ActivityController<? extends Activity> shown = null;
        while (!execution.join(5) && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            createStartedServices();
            Intent started = nextStarted("getNextStartedActivity");
            if (started != null && Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(started.getAction())) {
                enableAccessibilityService();
            } else if (started != null) {
                shown = startActivity(started);
            }
            // Robolectric does not destroy a finished activity by itself: the host does it here.
            if (shown != null && shown.get().isFinishing()) {
                finishActivity(shown);
                shown = null;
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return execution;
    }

    /**
     * The next activity or service (getter) the app started. The app's singletons
     * (ExecutionManager.instance) keep the Application of the first run in this JVM, whose starts
     * reach its own instrumentation; a test's start of the app (LormeRex.init) sets another.
     */
    private static Intent nextStarted(String getter) {
        Context executions = ReflectionHelpers.getField(ExecutionManager.getInstance(), "context");
        for (Context context : new Context[]{RuntimeEnvironment.getApplication(), executions, AppHolder.getApplication()}) {
            ActivityThread thread = ReflectionHelpers.getField(((ContextWrapper) context).getBaseContext(), "mMainThread");
            Intent started = ReflectionHelpers.callInstanceMethod(Shadow.extract(thread.getInstrumentation()), getter);
            if (started != null) {
                return started;
            }
        }
        return null;
    }

    /**
     * Starts each service that the app started (ScriptService, FloatyService), creating it first
     * unless it runs already.
     */
    @SuppressWarnings("unchecked")
    public static void createStartedServices() {
        Intent started;
        while ((started = nextStarted("getNextStartedService")) != null) {
            Intent intent = started;
            services.computeIfAbsent(started.getComponent().getClassName(), name -> {
                try {
                    return Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }).startCommand(0, 0);
        }
    }

    /** The user switches the app's accessibility service on in the settings a script opened. */
    private static void enableAccessibilityService() {
        AccessibilityService service = Robolectric.setupService(AccessibilityService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
    }

    private static ActivityController<? extends Activity> startActivity(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // as Android does, an activity finished in onCreate is not started or resumed
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                View content = controller.get().getWindow().getDecorView().findViewById(android.R.id.content);
                printViews(content, "");
            }
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes a finished activity through its remaining callbacks to onDestroy. */
    private static void finishActivity(ActivityController<? extends Activity> controller) {
        Lifecycle.State state = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            controller.pause();
        }
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            controller.stop();
        }
        controller.destroy();
    }

    /** Prints the view tree, one view a line, with the text of text views. */
    public static void printViews(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
