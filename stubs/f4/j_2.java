package f4;

/** Stand-in for Kotlin's runtime: thrown when no branch of a when matches. */
public final class j_2 extends kotlin.NoWhenBranchMatchedException
{
}
