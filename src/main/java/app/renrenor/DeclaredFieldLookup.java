/*
 * Zero-argument Kotlin lambda, shared through INSTANCE, that V8Helpers.lazyHiddenField uses as its
 * initializer. It is run once to resolve the field by reflection.
 */
package app.renrenor;

import java.lang.reflect.Field;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import org.lormerex.autojspro.v8.j2v8.V8Value;

/**
 * Supplies field objectHandle of V8Value with access checks disabled; any lookup failure is rethrown
 * unchanged, not wrapped.
 */
public final class DeclaredFieldLookup extends Lambda implements Function0 {
    public static final DeclaredFieldLookup INSTANCE;

    static {
        INSTANCE = new DeclaredFieldLookup();
    }

    @Override
    public Object invoke() {
        try {
            final Field declaredField = V8Value.class.getDeclaredField("objectHandle");
            declaredField.setAccessible(true);
            return declaredField;
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DeclaredFieldLookup() {
        super(0);
    }

    /**
     * The cast to T is erased at run time, so the original throwable propagates without being
     * declared. Callers still write "throw rethrow(...)" to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
