/*
 * Reads an x and y float from the raw bits of one long. The companion supplies the zero offset.
 */
package geometry;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * An x and y float packed in one long: the bits of x in the upper half, those of y in the lower.
 */
public final class PackedOffset
{
    public static final Companion companion = new Companion(null);

    public static String format(long packed)
    {
        // The >>> shift brings in zeros. For x 1.0f and y 2.0f, the long is 0x3F800000_40000000
        // and this line gets 0x3F800000.
        float x = Float.intBitsToFloat((int)(packed >>> 32));
        // The int cast keeps only the low 32 bits, the bits of y.
        float y = Float.intBitsToFloat((int)packed);
        return "Offset(" + x + ", " + y + ')';
    }

    public static final class Companion
    {
        private Companion()
        {
        }

        /**
         * The marker is never read; this constructor only calls the private one, and the static
         * field above is built through it.
         */
        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }

        /**
         * The zero offset: both halves are the bits of 0.0f.
         */
        public final long getDefault()
        {
            // format(0L) gives "Offset(0.0, 0.0)".
            return 0L;
        }
    }
}
