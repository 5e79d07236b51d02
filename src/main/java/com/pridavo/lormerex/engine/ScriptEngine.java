package com.pridavo.lormerex.engine;

import com.pridavo.lormerex.script.ScriptSource;

/**
 * One script engine instance: initialised once, runs sources on its thread, destroyed once.
 */
public interface ScriptEngine<S extends ScriptSource> {

    String TAG_EXECUTE_PATH = "execute_path";
    String TAG_EXECUTION_CONFIG = "execution.config";

    interface OnDestroyListener {
        void onDestroy(ScriptEngine<?> engine);
    }

    void init();

    Object execute(S scriptSource);

    void put(String key, Object value);

    void setTag(String key, Object tag);

    Object getTag(String key);

    /** The working directory of the script (tag execute_path). */
    String cwd();

    void forceStop();

    void destroy();

    boolean isDestroyed();

    void setOnDestroyListener(OnDestroyListener listener);

    int getId();

    void setId(int id);

    S getSource();

    Thread getThread();

    void uncaughtException(Throwable e);

    Throwable getUncaughtException();
}
