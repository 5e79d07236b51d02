/*
 * Part of the stand-in for the Android host (launcher mode "--floating", see ScriptLauncher): has
 * the app show the floating control bar for a script file, creates the services it starts, and
 * plays the user: taps the arrow twice, run, opens the log sheet, saves a picture of the bar, taps
 * stop and exit, printing what the bar shows at each step.
 */
package host;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridavo.lormerex.R;
import com.pridavo.lormerex.core.console.LogView;
import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.extension.FloatingControllerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import floating.FloatingWindowController;
import floating.RunState;
import floaty.FloatyWindow;

@RunWith(JavetRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingBarHost {

    @Test
    public void show() throws IOException {
        String[] args = System.getProperty(ScriptLauncher.ARGS_PROPERTY).split("\n");
        File file = new File(args[1]).getAbsoluteFile();
        ExecutionConfig config = new ExecutionConfig();
        config.setArgument("argv", Arrays.copyOfRange(args, 2, args.length));
        config.setWorkingDirectory(System.getProperty("lormerex.cwd"));
        FloatyWindow window = FloatingWindowController.show(RuntimeEnvironment.getApplication(), file, config);
        idleUntil(window::isShowing, 10_000);
        FloatingControllerView bar = (FloatingControllerView) window.getView();
        FloatingWindowController controller = bar.getController();
        report(bar, "shown");
        for (int tap = 1; tap <= 2; tap++) {
            bar.getActionView().performClick();
            System.out.println("arrow tapped: title showing " + bar.findViewById(R.id.title).isShown());
        }

        bar.findViewById(R.id.runOrStop).performClick();
        idleUntil(() -> controller.getState().getValue() == RunState.RUNNING, 10_000);
        idleUntil(() -> false, 1_500);
        report(bar, "run tapped");

        bar.findViewById(R.id.log).performClick();
        idleUntil(() -> false, 200);
        Dialog sheet = ShadowDialog.getLatestDialog();
        String[] lines = find(sheet.getWindow().getDecorView(), LogView.class).getLogText().split("\n");
        System.out.println("log sheet (last lines):\n  " + String.join("\n  ", Arrays.copyOfRange(lines, Math.max(0, lines.length - 3), lines.length)));
        File picture = new File(System.getProperty("lormerex.cwd"), "target/floating-bar.png");
        savePicture(bar, picture);
        System.out.println("picture of the bar: " + picture);
        sheet.dismiss();

        bar.findViewById(R.id.runOrStop).performClick();
        idleUntil(() -> controller.getState().getValue() == RunState.STOPPED, 10_000);
        report(bar, "stop tapped");
        bar.findViewById(R.id.exit).performClick();
        idleUntil(() -> false, 200);
        System.out.println("exit tapped: window showing " + window.isShowing());
    }

    /**
     * Keeps the main Looper going, creating the services the app starts, until done says so or
     * timeoutMillis pass; false on timeout.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            ScriptHost.createStartedServices();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Whether the image view shows the drawable of resource id (set with setImageResource). */
    public static boolean shows(ImageView view, int id) {
        return (int) ReflectionHelpers.getField(view, "mResource") == id;
    }

    private static void report(FloatingControllerView bar, String step) {
        ImageView runOrStop = bar.findViewById(R.id.runOrStop);
        String icon = shows(runOrStop, R.drawable.round_stop_20) ? "stop" : shows(runOrStop, R.drawable.round_play_arrow_20) ? "play" : "?";
        System.out.println(step + ": bar \"" + ((TextView) bar.findViewById(R.id.title)).getText() + "\", icon " + icon);
    }

    /** Draws the view into a PNG file (Robolectric's native graphics). */
    public static void savePicture(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first view of type in the tree under view (depth first), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
