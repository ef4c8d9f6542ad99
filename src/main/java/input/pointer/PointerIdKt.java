package input.pointer;

/**
 * Formats a pointer id as text.
 */
public final class PointerIdKt
{
    /**
     * The text of a pointer id as PointerInputChange prints it.
     */
    public static String format(long id)
    {
        // format(7) gives "PointerId(value=7)".
        return "PointerId(value=" + id + ')';
    }
}
