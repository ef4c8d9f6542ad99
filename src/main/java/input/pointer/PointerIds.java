/*
 * Wraps an int in a PointerIdImpl as a PointerId; four private preset ids are built the same way.
 */
package input.pointer;

public abstract class PointerIds
{
    public static final PointerId createPointerId(int i)
    {
        return new PointerIdImpl(i);
    }

    private static final PointerId primaryId = new PointerIdImpl(1000);
    private static final PointerId secondaryId = new PointerIdImpl(1007);
    private static final PointerId tertiaryId = new PointerIdImpl(1008);
    private static final PointerId quaternaryId = new PointerIdImpl(1002);
}
