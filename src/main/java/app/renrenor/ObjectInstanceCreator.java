/*
 * Runs a reflective constructor call as a Kotlin suspend lambda of two parameters. invoke builds a
 * fresh instance bound to the given continuation and runs its body at once with Unit. The body
 * never suspends: it checks the incoming result and then calls newInstance.
 */
package app.renrenor;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

// 创建对象
@DebugMetadata(
        c = "com.pridavo.lormerex.v8.RenreNor$createObjectInstance$javaObject$1",
        f = "RenreNor.kt",
        l = {},
        m = "invokeSuspend"
)
public final class ObjectInstanceCreator extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Constructor<?> constructor;
    public final Object[] args;

    @Override
    public Object invoke(final Object p1, final Object p2) {
        // create ignores p1; p2 is used as the completion of the new instance.
        return ((ObjectInstanceCreator) (Continuation) this.create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(final Object o, final Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new ObjectInstanceCreator(this.constructor, this.args, (Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // When the incoming result is a failure, its exception is thrown here before any object is
        // made.
        ResultKt.throwOnFailure(result);
        try {
            // newInstance receives a copy of args. Any throwable it raises,
            // InvocationTargetException included, leaves unchanged through rethrow.
            return this.constructor.newInstance(Arrays.copyOf(args, args.length));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Arity 2 matches Function2. The continuation may be null, as in the two-argument constructor.
    public ObjectInstanceCreator(final Constructor<?> constructor, final Object[] args, final Continuation<? super ObjectInstanceCreator> continuation) {
        super(2, (Continuation) continuation);
        this.constructor = constructor;
        this.args = args;
    }

    public ObjectInstanceCreator(final Constructor<?> constructor, final Object[] args) {
        this(constructor, args, null);
    }

    // Type erasure lets a checked exception pass through invokeSuspend without being declared.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
