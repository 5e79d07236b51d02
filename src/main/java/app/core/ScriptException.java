package app.core;

/**
 * A script object could not serve a call from Java, e.g. it lacks the function a proxy needs.
 */
public class ScriptException extends RuntimeException {
    public ScriptException(String message) {
        super(message);
    }
}
