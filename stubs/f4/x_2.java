package f4;

/** Stand-in for Kotlin's runtime: the unit value. */
public final class x_2
{
    public static final x_2 a = new x_2();

    private x_2()
    {
    }
}
