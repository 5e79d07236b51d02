package app.renrenor;

import java.lang.reflect.Field;

import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8ResultUndefined;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class V8Helpers {
	public static final n3.c_2<Field> lazyHiddenField = a3.b_2.T(DeclaredFieldLookup.INSTANCE);

	static {
		try {
			// Any failure here is rethrown unchanged and fails class initialization.
			V8Value.class.getDeclaredField("objectHandle").setAccessible(true);
		} catch (final Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static final V8Object getObjectOrThrow(final V8Object object, final String str) {
		final V8Object object2 = object.getObject(str);
		if (object2 != null) {
			return object2;
		}
		// A missing property raises V8ResultUndefined instead of returning null.
		throw new V8ResultUndefined("get " + str + " from object");
	}

	/**
	 * A null argument throws NullPointerException; Character does not count.
	 */
	public static final boolean isPrimitiveOrBoxed(final Object o) {
		return o.getClass().isPrimitive() || o instanceof String || o instanceof Byte || o instanceof Short || o instanceof Integer || o instanceof Long || o instanceof Double || o instanceof Float || o instanceof Boolean;
	}

	/**
	 * The caller owns the returned array and must release it.
	 */
	public static final V8Array createArray(final V8 v8, final Object... array) {
		final V8Array v8Array = new V8Array(v8);
		for (final Object o : array) {
			v8Array.push(o);
		}
		return v8Array;
	}

	/**
	 * Lets a checked Throwable escape undeclared; the return type only allows writing throw
	 * rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}
}
