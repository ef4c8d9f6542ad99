/*
 * Holds two mutable consumed flags with plain getters and setters. Every holder of the same
 * instance sees a change made through any other holder.
 */
package input.pointer;

/**
 * The consumed flags of a pointer change; copies of a change share one instance.
 */
public final class ConsumedState
{
    /**
     * Changed only by the constructor and the setters; nothing here resets either flag.
     */
    private boolean primaryConsumed;
    private boolean secondaryConsumed;

    public ConsumedState(boolean primaryConsumed, boolean secondaryConsumed)
    {
        this.primaryConsumed = primaryConsumed;
        this.secondaryConsumed = secondaryConsumed;
    }

    public final boolean isPrimaryConsumed()
    {
        return this.primaryConsumed;
    }

    public final void setPrimaryConsumed(boolean primaryConsumed)
    {
        this.primaryConsumed = primaryConsumed;
    }

    public final boolean isSecondaryConsumed()
    {
        return this.secondaryConsumed;
    }

    public final void setSecondaryConsumed(boolean secondaryConsumed)
    {
        this.secondaryConsumed = secondaryConsumed;
    }
}
