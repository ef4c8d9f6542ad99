package input.pointer;

/**
 * Stores the int it is given and returns it unchanged.
 */
public final class PointerIdImpl implements PointerId
{
    private final int value;

    public PointerIdImpl(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
}
