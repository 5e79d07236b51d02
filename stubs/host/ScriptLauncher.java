/*
 * Stand-in for the Android host's start: the app runs inside Robolectric, which plays Android.
 * main() brings the host up through JUnit and ScriptHost hands the script file to the app's own
 * entry, ExecutionManager, as the app does; the script's console prints to standard output.
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class ScriptLauncher {
    /** The launch arguments (script path, then the script's arguments), handed to the sandbox. */
    static final String ARGS_PROPERTY = "lormerex.launch.args";

    private ScriptLauncher() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: ScriptLauncher [--floating] SCRIPT_FILE [ARG...]");
            System.exit(2);
        }
        System.setProperty(ARGS_PROPERTY, String.join("\n", args));
        // "--floating SCRIPT_FILE [ARG...]" shows the floating control bar for the file instead
        boolean floating = args[0].equals("--floating");
        Result result = new JUnitCore().run(floating ? Request.method(FloatingBarHost.class, "show") : Request.method(ScriptHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
