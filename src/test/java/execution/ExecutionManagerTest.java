/*
 * Runs script files through the test host on the Node engine. It checks the printed result of a
 * run that reads numbers from a file, and the error report of a script that throws. Each test
 * writes its inputs into a temporary folder.
 */
package execution;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.execution.ScriptExecution;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import host.JavetRobolectricTestRunner;
import host.Scripts;

/** A script file run as the app runs it: through ExecutionManager, on the Node engine. */
@RunWith(JavetRobolectricTestRunner.class)
public class ExecutionManagerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void runsAScriptFileAndPrintsWhatItComputes() throws IOException {
        // The file holds 3, 4 and 5.5, so the script should report 3 numbers summing to 12.5.
        File numbers = Scripts.write(dir.getRoot(), "numbers.txt", "3 4\n5.5\n");
        ExecutionConfig config = new ExecutionConfig();
        config.setArgument("argv", new String[]{"-f", numbers.getPath()});
        ScriptExecution execution = Scripts.run(new File("examples/sum.js"), config);
        assertNull(execution.getError());
        assertTrue(Scripts.log(execution), Scripts.log(execution).contains("sum of 3 numbers: 12.5"));
    }

    @Test
    public void aThrowingScriptReportsItsErrorWithFileAndLine() throws IOException {
        // The throw sits on the file's second line, and a = 1, so the log must name path:2 and the
        // message "no more 1".
        File file = Scripts.write(dir.getRoot(), "fails.js",
                "const a = 1;\nfunction f() { throw new Error('no more ' + a); }\nf();\n");
        ScriptExecution execution = Scripts.run(file, new ExecutionConfig());
        assertNotNull(execution.getError());
        String log = Scripts.log(execution);
        assertTrue(log, log.contains(file.getPath() + ":2"));
        assertTrue(log, log.contains("no more 1"));
    }
}
