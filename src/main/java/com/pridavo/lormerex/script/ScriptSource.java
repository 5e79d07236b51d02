package com.pridavo.lormerex.script;

/**
 * A named piece of script; the engine kind is chosen by getEngineName().
 */
public abstract class ScriptSource {
    private final String name;

    public ScriptSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract String getEngineName();

    @Override
    public String toString() {
        return name;
    }
}
