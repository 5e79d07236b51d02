package org.lormerex.autojspro.v8.j2v8;

/**
 * A JavaScript error that reached Java: message, resource, position, source line and JS stack.
 */
public class V8ScriptException extends V8RuntimeException {
    public final String jsMessage;
    public final String fileName;
    public final int lineNumber;
    public final int startColumn;
    public final String sourceLine;
    public final String jsStackTrace;

    public V8ScriptException(String jsMessage, String fileName, int lineNumber, int startColumn, String sourceLine, String jsStackTrace) {
        super(fileName + ":" + lineNumber + ": " + jsMessage);
        this.jsMessage = jsMessage;
        this.fileName = fileName;
        this.lineNumber = lineNumber;
        this.startColumn = startColumn;
        this.sourceLine = sourceLine;
        this.jsStackTrace = jsStackTrace;
    }

    /**
     * The message with its position and source line, then the JS stack when there is one.
     */
    public String toJSDetailString() {
        StringBuilder sb = new StringBuilder(getMessage());
        if (sourceLine != null && !sourceLine.isEmpty()) {
            sb.append('\n').append(sourceLine).append('\n');
            for (int i = 0; i < startColumn; i++) {
                sb.append(' ');
            }
            sb.append('^');
        }
        if (jsStackTrace != null && !jsStackTrace.isEmpty()) {
            sb.append('\n').append(jsStackTrace);
        }
        return sb.toString();
    }
}
