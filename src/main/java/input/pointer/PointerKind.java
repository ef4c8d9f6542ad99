/*
 * Names five pointer kinds by int constants and turns any int into a readable name. The
 * companion's default kind is TOUCH, not UNKNOWN.
 */
package input.pointer;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * The kinds of pointer, as ints.
 */
public final class PointerKind
{
    public static final int UNKNOWN = 0;
    public static final int TOUCH = 1;
    public static final int MOUSE = 2;
    public static final int STYLUS = 3;
    public static final int ERASER = 4;

    public static final Companion companion = new Companion(null);

    /**
     * UNKNOWN (0) and every value outside 1 to 4 fall to the default branch; format(9) gives
     * "Unknown".
     */
    public static String format(int type)
    {
        switch(type)
        {
            case TOUCH:
                return "Touch";

            case MOUSE:
                return "Mouse";

            case STYLUS:
                return "Stylus";

            case ERASER:
                return "Eraser";

            default:
                return "Unknown";
        }
    }

    public static final class Companion
    {
        private Companion()
        {
        }

        /**
         * The marker is never read; this constructor only calls the private one to build the
         * static companion.
         */
        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }

        /**
         * A change whose kind is not given is a touch.
         */
        public final int getDefault()
        {
            return TOUCH;
        }
    }
}
