/*
 * Exposes one pointer's identity as an int value.
 */
package input.pointer;

/**
 * Identifies one pointer across its changes.
 */
public interface PointerId
{
    int getValue();
}
