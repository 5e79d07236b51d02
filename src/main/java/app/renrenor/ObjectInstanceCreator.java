package app.renrenor;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import w3.p_2;

// 创建对象
@r3.e_2(
        c = "com.pridavo.lormerex.v8.RenreNor$createObjectInstance$javaObject$1",
        f = "RenreNor.kt",
        l = {},
        m = "invokeSuspend"
)
public final class ObjectInstanceCreator extends r3.i_2 implements p_2 {
    public final Constructor<?> constructor;
    public final Object[] args;

    @Override
    public Object invoke(final Object p1, final Object p2) {
        // Each invocation runs on a fresh instance made by create, so one creator can be invoked
        // repeatedly.
        return ((ObjectInstanceCreator) this.create(p1, (p3.d_2) p2)).invokeSuspend(n3.i_2.a);
    }

    @Override
    public final p3.d_2<n3.i_2> create(final Object o, final p3.d_2<?> completion) {
        return (p3.d_2<n3.i_2>) (p3.d_2) new ObjectInstanceCreator(this.constructor, this.args, (p3.d_2) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a3.b_2.y0(result);
        try {
            // The constructor receives a copy rather than args itself. Its exceptions are rethrown
            // unchanged without being declared.
            return this.constructor.newInstance(Arrays.copyOf(args, args.length));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ObjectInstanceCreator(final Constructor<?> constructor, final Object[] args, final p3.d_2<? super ObjectInstanceCreator> continuation) {
        super(2, (p3.d_2) continuation);
        this.constructor = constructor;
        this.args = args;
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
