package s4;

/** Stand-in for Kotlin's runtime: the default-constructor marker. */
public final class h_2
{
}
