package callbacks;

import org.lormerex.autojspro.v8.j2v8.V8;

/**
 * Work posted to a runtime through PlutoJS.post; it runs on the runtime's thread.
 */
public interface ExitListener {
    void onExit(V8 runtime);
}
