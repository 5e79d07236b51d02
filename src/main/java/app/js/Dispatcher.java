/*
 * Names five execution contexts, each carrying a fixed lowercase label.
 */
package app.js;

public enum Dispatcher {
    CURRENT("current"),
    UI("ui"),
    UI_SYNC("ui-sync"),
    IO("io"),
    COMPUTE("compute");

    public final String label;

    Dispatcher(String label) {
        this.label = label;
    }
}
