package org.lormerex.autojspro.v8.j2v8;

import com.caoccao.javet.values.reference.IV8ValueReference;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A handle on one JavaScript value of a runtime (a Javet reference underneath). objectHandle is
 * unique among the handles ever created; release() frees the handle, not the JS value.
 */
public abstract class V8Value implements Releasable {
    public static final int NULL = 0, INTEGER = 1, DOUBLE = 2, BOOLEAN = 3, STRING = 4, V8_ARRAY = 5,
            V8_OBJECT = 6, V8_FUNCTION = 7, V8_TYPED_ARRAY = 8, V8_ARRAY_BUFFER = 10, UNDEFINED = 99;

    private static final AtomicLong handles = new AtomicLong();

    public V8 v8;
    public long objectHandle;
    protected boolean released;
    /** The Javet value, null for undefined. */
    IV8ValueReference value;
    /** False when Javet owns the value (a callback's receiver). */
    boolean owned = true;

    protected V8Value() {
    }

    /** Takes over {@code value}; the runtime's reference handlers hear of the new handle. */
    void init(V8 v8, IV8ValueReference value) {
        this.v8 = v8;
        this.value = value;
        this.objectHandle = handles.incrementAndGet();
        if (v8 != null && v8 != this) {
            v8.handleCreated(this);
        }
    }

    public static String getStringRepresentation(int type) {
        switch (type) {
            case NULL: return "Null";
            case INTEGER: return "Integer";
            case DOUBLE: return "Double";
            case BOOLEAN: return "Boolean";
            case STRING: return "String";
            case V8_ARRAY: return "V8Array";
            case V8_OBJECT: return "V8Object";
            case V8_FUNCTION: return "V8Function";
            case V8_TYPED_ARRAY: return "V8TypedArray";
            case V8_ARRAY_BUFFER: return "V8ArrayBuffer";
            case UNDEFINED: return "Undefined";
            default: throw new IllegalArgumentException("Invalid V8 type: " + type);
        }
    }

    public abstract int getV8Type();

    public boolean isUndefined() {
        return false;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Marks the JS value weak: the handle no longer keeps it alive, and once the script's garbage
     * collector takes it the runtime calls weakReferenceReleased(objectHandle).
     */
    public void setWeak() {
        checkReleased();
        v8.checkThread();
        v8.v8WeakReferences.put(objectHandle, this);
        v8.setWeak(v8.getV8RuntimePtr(), objectHandle);
    }

    /** Counts the handle as gone without touching the JS side (it was collected). */
    public void markReleased() {
        if (!released) {
            released = true;
            if (v8 != null && v8 != this) {
                v8.handleDisposed(this);
            }
        }
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        if (v8 != null) {
            v8.checkThread();
        }
        markReleased();
        if (owned && value != null && !v8.isReleased()) {
            try {
                // forced: a weak handle's close() would leave it to the collector
                value.close(true);
            } catch (Exception ignored) {
                // the runtime may already be gone
            }
        }
    }

    @Override
    public void close() {
        release();
    }

    protected void checkReleased() {
        if (released) {
            throw new IllegalStateException("Object released");
        }
    }

    @Override
    public String toString() {
        if (released || value == null || v8 == null || v8.isReleased()) {
            return released ? "[released]" : "undefined";
        }
        v8.checkThread();
        try {
            return value.toString();
        } catch (Exception e) {
            return "[" + getStringRepresentation(getV8Type()) + "]";
        }
    }
}
