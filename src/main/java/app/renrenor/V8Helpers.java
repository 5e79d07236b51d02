/*
 * Static helpers for moving between V8 values and Java reflection. Loading the class makes
 * V8Value's objectHandle field accessible, and class initialization fails if that field is absent.
 * lazyHiddenField resolves the field again through DeclaredFieldLookup on first access.
 * accessibleMethod finds a form of a method that can be invoked when its declaring class is not
 * public.
 */
package app.renrenor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8ResultUndefined;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class V8Helpers {
	/**
	 * Resolved through DeclaredFieldLookup on first access, then cached by kotlin.Lazy.
	 */
	public static final kotlin.Lazy<Field> lazyHiddenField = kotlin.LazyKt.lazy(DeclaredFieldLookup.INSTANCE);

	static {
		try {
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
		// A missing property, for which getObject returns null, becomes V8ResultUndefined, and the
		// message names the key.
		throw new V8ResultUndefined("get " + str + " from object");
	}

	public static final boolean isPrimitiveOrBoxed(final Object o) {
		// True for String and the boxed Byte, Short, Integer, Long, Double, Float and Boolean, but
		// not Character. o must not be null, since getClass is called on it.
		return o.getClass().isPrimitive() || o instanceof String || o instanceof Byte || o instanceof Short || o instanceof Integer || o instanceof Long || o instanceof Double || o instanceof Float || o instanceof Boolean;
	}

	public static final V8Array createArray(final V8 v8, final Object... array) {
		// Values are pushed in the order given. ClassRegistry releases the array it gets here on
		// both its success and failure paths.
		final V8Array v8Array = new V8Array(v8);
		for (final Object o : array) {
			v8Array.push(o);
		}
		return v8Array;
	}

	/**
	 * A public method declared by a class that is not public (say an iterator of ArrayList) cannot
	 * be invoked through it: the same method of a public superclass or interface is used instead.
	 */
	public static final Method accessibleMethod(final Method method) {
		final Class<?> declaring = method.getDeclaringClass();
		if (Modifier.isPublic(declaring.getModifiers())) {
			return method;
		}
		// Breadth-first search over superclasses and interfaces, starting at the declaring class,
		// so the nearest public type whose getMethod finds the same name and parameter types is
		// used.
		final ArrayDeque<Class<?>> types = new ArrayDeque<>();
		types.add(declaring);
		while (!types.isEmpty()) {
			final Class<?> type = types.poll();
			// The declaring class is skipped because it is already known not to be public.
			if (type != declaring && Modifier.isPublic(type.getModifiers())) {
				try {
					return type.getMethod(method.getName(), method.getParameterTypes());
				} catch (final NoSuchMethodException ignored) {
					// not declared along this branch
				}
			}
			if (type.getSuperclass() != null) {
				types.add(type.getSuperclass());
			}
			types.addAll(Arrays.asList(type.getInterfaces()));
		}
		try {
			// Used only when no public type along any branch exposes the method.
			method.setAccessible(true);
		} catch (final RuntimeException ignored) {
			// invoking then reports the access failure
		}
		return method;
	}

	/**
	 * Erasure lets the reflective exception leave the static initializer unchanged and undeclared.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}
}
