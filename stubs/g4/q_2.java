package g4;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Stand-in for Kotlin's runtime: list helpers, handed on to kotlin-stdlib. */
public final class q_2
{
    /** Removes and returns the last element. */
    public static <T> T F(List<T> list)
    {
        return CollectionsKt.removeLast(list);
    }

    public static <T> List<T> i()
    {
        return CollectionsKt.emptyList();
    }
}
