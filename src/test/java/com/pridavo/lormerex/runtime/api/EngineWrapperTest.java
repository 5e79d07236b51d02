/*
 * Runs the Rhino sample through the test host with a point name and two numbers. The sample emits
 * from Rhino to a V8 engine, to a Rhino engine and to an unsupported engine type. The V8
 * receiver's line lands in the execution's log, while the Rhino lines are searched for in the
 * global console.
 */
package com.pridavo.lormerex.runtime.api;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.execution.ScriptExecution;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.JavetRobolectricTestRunner;
import logging.GlobalConsoleHolder;
import host.Scripts;

/** EngineWrapper's emit from a Rhino script to a V8 engine, a Rhino engine and another engine type. */
@RunWith(JavetRobolectricTestRunner.class)
public class EngineWrapperTest {
    @Test
    public void aRhinoScriptEmitsToV8ToRhinoAndFailsForOtherEngines() {
        ExecutionConfig config = new ExecutionConfig();
        // With 5 and 7, the V8 receiver reports the sum 12 and the Rhino receiver the product 35.
        config.setArgument("argv", new String[]{"q", "5", "7"});
        ScriptExecution execution = Scripts.run(new File("examples/rhino_emit.js").getAbsoluteFile(), config);
        assertNull(Scripts.log(execution), execution.getError());
        assertTrue(Scripts.log(execution).contains("V8 received point q: (5, 7), x + y = 12, tags from/rhino"));
        // the Rhino engines print to the global console
        String log = String.join("\n", GlobalConsoleHolder.getInstance().getConsole().getLog());
        for (String part : new String[]{"Rhino received point q: (5, 7), x * y = 35, tags from/rhino",
                "emit to another engine type: java.lang.UnsupportedOperationException"}) {
            assertTrue(log, log.contains(part));
        }
    }

}
