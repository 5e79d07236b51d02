package host;

import static org.junit.Assert.assertTrue;

import com.pridavo.lormerex.engine.JavaScriptEngine;
import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.execution.ScriptExecution;
import com.pridavo.lormerex.execution.ScriptExecutionTask;
import com.pridavo.lormerex.runtime.api.StdConsole;
import com.pridavo.lormerex.script.JavaScriptFileSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test helper: runs script files as the app does (ExecutionManager, host Looper kept going). */
public final class Scripts {
    private Scripts() {
    }

    /** Writes text to a new file name in dir. */
    public static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Runs the file to its end (at most a minute). Node changes the whole process's directory to
     * the working directory, so tests keep it at user.dir, which outlives their temporary folders.
     */
    public static ScriptExecution run(File file, ExecutionConfig config) {
        if (config.getWorkingDirectory() == null) {
            config.setWorkingDirectory(System.getProperty("user.dir"));
        }
        ScriptExecution execution = ScriptHost.run(new ScriptExecutionTask(new JavaScriptFileSource(file), config), 60_000);
        assertTrue("the execution ended", execution.isDone());
        return execution;
    }

    /** What the execution's engine printed to its console, one line each. */
    public static String log(ScriptExecution execution) {
        return String.join("\n", ((StdConsole) ((JavaScriptEngine) execution.getEngine()).getConsole()).getLog());
    }
}
