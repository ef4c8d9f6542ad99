package s4;

import kotlin.jvm.internal.Intrinsics;

/** Stand-in for Kotlin's runtime: null checks, handed on to kotlin-stdlib. */
public final class p_2
{
    public static void f(Object value, String expression)
    {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void g(Object value, String parameter)
    {
        Intrinsics.checkNotNullParameter(value, parameter);
    }
}
