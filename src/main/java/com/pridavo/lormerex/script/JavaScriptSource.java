/*
 * Every JavaScript source reports the engine name "js"; subclasses supply only the script text
 * through getScript().
 */
package com.pridavo.lormerex.script;

/**
 * JavaScript text, run by a JavaScriptEngine.
 */
public abstract class JavaScriptSource extends ScriptSource {
    public static final String ENGINE = "js";

    public JavaScriptSource(String name) {
        super(name);
    }

    public abstract String getScript();

    @Override
    public String getEngineName() {
        return ENGINE;
    }
}
