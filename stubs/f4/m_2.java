package f4;

/** Stand-in for Kotlin's runtime: reads a raw Result value. */
public final class m_2
{
    /** True when the result is a failure, as made by kotlin.ResultKt.createFailure. */
    public static boolean c(Object result)
    {
        return result instanceof kotlin.Result.Failure;
    }
}
