/*
 * Its one static method has an empty body and ignores the listener.
 */
package androidx.activity.result;

/** Stand-in for a library helper that GifDrawable calls on a listener before it throws. */
public final class d_2
{
    public static void a(Object listener)
    {
    }
}
