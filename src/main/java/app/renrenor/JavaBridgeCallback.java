/*
 * Native callback that the script side invokes for a JavaBridge, with arguments given by position
 * in parameters. Kind 0 links a newly made JS object to the Java object held under an integer key
 * in the bridge's reference table. Every other kind writes one element of a Java array through
 * bridge.setArrayElement.
 */
package app.renrenor;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class JavaBridgeCallback implements org.lormerex.autojspro.v8.j2v8.JavaVoidCallback {
    public final JavaBridge owner;
    public final int kind;

    public JavaBridgeCallback(JavaBridge bridge, int kind) {
        this.kind = kind;
        this.owner = bridge;
    }

    @Override
    public final void invoke(V8Object receiver, V8Array parameters) {
        switch (kind) {
            case 0: {
                JavaBridge bridge = owner;
                // 1. get js object and java object
                V8Object jsObject = parameters.getObject(0);
                int key = parameters.getInteger(1);
                // The entry is taken out of objectsById once it is read, so each key hands over
                // its Java object a single time before track takes over.
                Object javaObject = bridge.references.objectsById.get(key);
                bridge.references.objectsById.remove(key);
                // 2. track js object
                bridge.references.track(jsObject, javaObject);
                return;
            }
            default: {
                JavaBridge bridge = owner;
                // Parameters are the target object, the integer index and the value. The object
                // handle is released on both the error path and the normal path.
                V8Object obj = parameters.getObject(0);
                try {
                    final int index = parameters.getInteger(1);
                    Object value = parameters.get(2);
                    bridge.setArrayElement(obj, index, value);
                } catch (Throwable error) {
                    if (obj != null) {
                        try {
                            obj.release();
                        } catch (Throwable ignored) {
                        }
                    }
                    throw error;
                }
                obj.release();
                return;
            }
        }
    }
}
