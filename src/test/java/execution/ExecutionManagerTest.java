package execution;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import host.JavetRobolectricTestRunner;
import host.ScriptHost;

/** A script file run as the app runs it: through ExecutionManager, on the Node engine. */
@RunWith(JavetRobolectricTestRunner.class)
public class ExecutionManagerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static ScriptExecution run(File file, ExecutionConfig config) {
        ScriptExecution execution = ScriptHost.run(new ScriptExecutionTask(new JavaScriptFileSource(file), config), 60_000);
        assertTrue("the execution ended", execution.isDone());
        return execution;
    }

    static String log(ScriptExecution execution) {
        return String.join("\n", ((StdConsole) ((JavaScriptEngine) execution.getEngine()).getConsole()).getLog());
    }

    File script(String name, String text) throws IOException {
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void runsAScriptFileAndPrintsWhatItComputes() throws IOException {
        File numbers = script("numbers.txt", "3 4\n5.5\n");
        ExecutionConfig config = new ExecutionConfig();
        config.setArgument("argv", new String[]{"-f", numbers.getPath()});
        ScriptExecution execution = run(new File("examples/sum.js"), config);
        assertNull(execution.getError());
        assertTrue(log(execution), log(execution).contains("sum of 3 numbers: 12.5"));
    }

    @Test
    public void aThrowingScriptReportsItsErrorWithFileAndLine() throws IOException {
        File file = script("fails.js", "const a = 1;\nfunction f() { throw new Error('no more ' + a); }\nf();\n");
        ScriptExecution execution = run(file, new ExecutionConfig());
        assertNotNull(execution.getError());
        String log = log(execution);
        assertTrue(log, log.contains(file.getPath() + ":2"));
        assertTrue(log, log.contains("no more 1"));
    }
}
