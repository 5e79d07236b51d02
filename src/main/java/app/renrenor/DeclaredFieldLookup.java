package app.renrenor;

import java.lang.reflect.Field;

/**
 * Supplies field d of e5.a_2 with access checks disabled; any lookup failure is rethrown
 * unchanged, not wrapped.
 */
public final class DeclaredFieldLookup extends x3.i_2 implements w3.a_2 {
    public static final DeclaredFieldLookup INSTANCE;

    static {
        INSTANCE = new DeclaredFieldLookup();
    }

    @Override
    public Object invoke() {
        try {
            final Field declaredField = e5.a_2.class.getDeclaredField("d");
            declaredField.setAccessible(true);
            return declaredField;
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DeclaredFieldLookup() {
        super(0);
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
