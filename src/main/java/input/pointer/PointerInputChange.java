/*
 * Describes one pointer's change between two samples: id, current and previous time, position and
 * pressed state, optional pressure, pointer type, scroll delta, historical samples and a consumed
 * flag. Positions and scroll delta are packed longs printed through PackedOffset.format. The
 * public constructors, which take a DefaultConstructorMarker, feed a chain of private ones that
 * set pressure and historical only when given, so both otherwise stay null and the getters
 * substitute 0.0 and an empty list. copy and copyWithDefaults share the source's ConsumedState, so
 * consuming any copy marks all of them.
 */
package input.pointer;

import java.util.List;

import geometry.PackedOffset;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PointerInputChange
{
    /**
     * Only this constructor stores a pressure, boxing the float after the chain has left the field
     * null.
     */
    private PointerInputChange(long id, long uptimeMillis, long position, boolean pressed, float pressure, long previousUptimeMillis, long previousPosition, boolean previousPressed, boolean isInitiallyConsumed, int type, long scrollDelta)
    {
        this(id, uptimeMillis, position, pressed, previousUptimeMillis, previousPosition, previousPressed, isInitiallyConsumed, type, scrollDelta, (DefaultConstructorMarker) null);
        this.pressure = pressure;
    }

    /**
     * Historical samples are set only here; in every other constructor they stay null and
     * getHistorical falls back to CollectionsKt.emptyList().
     */
    private PointerInputChange(long id, long uptimeMillis, long position, boolean pressed, float pressure, long previousUptimeMillis, long previousPosition, boolean previousPressed, boolean isInitiallyConsumed, int type, List list, long scrollDelta)
    {
        this(id, uptimeMillis, position, pressed, pressure, previousUptimeMillis, previousPosition, previousPressed, isInitiallyConsumed, type, scrollDelta, (DefaultConstructorMarker) null);
        this.historical = list;
    }

    /**
     * The trailing DefaultConstructorMarker argument is never read; it only gives this overload
     * its own signature.
     */
    public PointerInputChange(long id, long uptimeMillis, long position, boolean pressed, float pressure, long previousUptimeMillis, long previousPosition, boolean previousPressed, boolean isInitiallyConsumed, int type, List list, long scrollDelta, DefaultConstructorMarker marker)
    {
        this(id, uptimeMillis, position, pressed, pressure, previousUptimeMillis, previousPosition, previousPressed, isInitiallyConsumed, type, list, scrollDelta);
    }

    /**
     * Each set bit in mask takes that field from change instead of the argument: 1 id, 2 uptime, 4
     * position, 8 pressed, 16 previous uptime, 32 previous position, 64 previous pressed, 128
     * type, 512 scroll delta. Mask 5 keeps the id and position and takes the rest from the
     * arguments. historical has no bit here and always comes from the argument.
     */
    public static PointerInputChange copyWithDefaults(PointerInputChange change, long id, long uptimeMillis, long position, boolean pressed, long previousUptimeMillis, long previousPosition, boolean previousPressed, int type, List historical, long scrollDelta, int mask, Object marker)
    {
        PointerInputChange result;
        long newId;
        long newUptimeMillis;
        long newPosition;
        boolean newPressed;
        long newPreviousUptimeMillis;
        long newPreviousPosition;
        boolean newPreviousPressed;
        int newType;
        List newHistorical;
        long newScrollDelta;
        newId = (mask & 1) != 0 ? change.pointerId : id;
        newUptimeMillis = (mask & 2) != 0 ? change.uptimeMillis : uptimeMillis;
        newPosition = (mask & 4) != 0 ? change.position : position;
        newPressed = (mask & 8) != 0 ? change.pressed : pressed;
        newPreviousUptimeMillis = (mask & 16) != 0 ? change.previousUptimeMillis : previousUptimeMillis;
        newPreviousPosition = (mask & 32) != 0 ? change.previousPosition : previousPosition;
        newPreviousPressed = (mask & 64) != 0 ? change.previousPressed : previousPressed;
        newType = (mask & 128) != 0 ? change.type : type;
        newHistorical = historical;
        newScrollDelta = (mask & 512) != 0 ? change.scrollDelta : scrollDelta;
        result = change.copy(newId, newUptimeMillis, newPosition, newPressed, newPreviousUptimeMillis, newPreviousPosition, newPreviousPressed, newType, newHistorical, newScrollDelta);
        return result;
    }

    /**
     * Root of every constructor chain; pressure and historical are left null here.
     */
    private PointerInputChange(long id, long uptimeMillis, long position, boolean pressed, long previousUptimeMillis, long previousPosition, boolean previousPressed, boolean isInitiallyConsumed, int type, long scrollDelta)
    {
        this.pointerId = id;
        this.uptimeMillis = uptimeMillis;
        this.position = position;
        this.pressed = pressed;
        this.previousUptimeMillis = previousUptimeMillis;
        this.previousPosition = previousPosition;
        this.previousPressed = previousPressed;
        this.type = type;
        this.scrollDelta = scrollDelta;
        this.consumed = new ConsumedState(isInitiallyConsumed, isInitiallyConsumed);
    }

    public PointerInputChange(long id, long uptimeMillis, long position, boolean pressed, long previousUptimeMillis, long previousPosition, boolean previousPressed, boolean isInitiallyConsumed, int type, long scrollDelta, DefaultConstructorMarker marker)
    {
        this(id, uptimeMillis, position, pressed, previousUptimeMillis, previousPosition, previousPressed, isInitiallyConsumed, type, scrollDelta);
    }

    /**
     * Bit 512 swaps type for the PointerKind default and bit 1024 swaps scrollDelta for the
     * PackedOffset default; mask 1536 applies both.
     */
    public PointerInputChange(long id, long uptimeMillis, long position, boolean pressed, float pressure, long previousUptimeMillis, long previousPosition, boolean previousPressed, boolean isInitiallyConsumed, int type, long scrollDelta, int mask, DefaultConstructorMarker marker)
    {
        this(id, uptimeMillis, position, pressed, pressure, previousUptimeMillis, previousPosition, previousPressed, isInitiallyConsumed, (mask & 512) != 0 ? PointerKind.companion.getDefault() : type, (mask & 1024) != 0 ? PackedOffset.companion.getDefault() : scrollDelta, (DefaultConstructorMarker) null);
    }

    public PointerInputChange(long id, long uptimeMillis, long position, boolean pressed, float pressure, long previousUptimeMillis, long previousPosition, boolean previousPressed, boolean isInitiallyConsumed, int type, long scrollDelta, DefaultConstructorMarker marker)
    {
        this(id, uptimeMillis, position, pressed, pressure, previousUptimeMillis, previousPosition, previousPressed, isInitiallyConsumed, type, scrollDelta);
    }

    /**
     * Both flags are set, so isConsumed turns true, and copies that share this ConsumedState read
     * as consumed too.
     */
    public final void consume()
    {
        consumed.setPrimaryConsumed(true);
        consumed.setSecondaryConsumed(true);
    }

    /**
     * A null historical fails the not-null check. The constructor builds a fresh ConsumedState
     * from the false passed here, which is then replaced by this one's, so that false has no
     * lasting effect. Pressure goes through getPressure, so a missing pressure becomes an explicit
     * 0.0 in the copy.
     */
    public final PointerInputChange copy(long id, long uptimeMillis, long position, boolean pressed, long previousUptimeMillis, long previousPosition, boolean previousPressed, int type, List historical, long scrollDelta)
    {
        PointerInputChange pointerInputChange;
        Intrinsics.checkNotNullParameter(historical, "historical");
        pointerInputChange = new PointerInputChange(id, uptimeMillis, position, pressed, this.getPressure(), previousUptimeMillis, previousPosition, previousPressed, false, type, historical, scrollDelta, (DefaultConstructorMarker) null);
        pointerInputChange.consumed = this.consumed;
        return pointerInputChange;
    }

    /**
     * This never returns null; a missing list is replaced by CollectionsKt.emptyList().
     */
    public final List getHistorical()
    {
        List list;
        list = this.historical;

        if (list == null)
        {
            list = CollectionsKt.emptyList();
        }

        return list;
    }

    public final long getPointerId()
    {
        return this.pointerId;
    }

    public final long getPosition()
    {
        return this.position;
    }

    public final boolean getPressed()
    {
        return this.pressed;
    }

    /**
     * Null means no pressure was given, and it is reported as 0.0.
     */
    public final float getPressure()
    {
        float f;
        Float pressure;

        pressure = this.pressure;

        if (pressure != null)
        {
            f = pressure.floatValue();
        }
        else
        {
            f = 0.0f;
        }

        return f;
    }

    public final long getPreviousPosition()
    {
        return this.previousPosition;
    }

    public final boolean getPreviousPressed()
    {
        return this.previousPressed;
    }

    public final long getScrollDelta()
    {
        return this.scrollDelta;
    }

    public final int getType()
    {
        return this.type;
    }

    public final long getUptimeMillis()
    {
        return this.uptimeMillis;
    }

    /**
     * True when either flag is set; consume sets both.
     */
    public final boolean isConsumed()
    {
        return consumed.isPrimaryConsumed() || consumed.isSecondaryConsumed();
    }

    public String toString()
    {
        // The pointer id, type and packed offsets go through their own format helpers instead of
        // printing raw numbers.
        String text = "PointerInputChange(id=" + PointerIdKt.format(this.pointerId) + ", uptimeMillis=" + this.uptimeMillis + ", position=" + PackedOffset.format(this.position) + ", pressed=" + this.pressed + ", pressure=" + this.getPressure() + ", previousUptimeMillis=" + this.previousUptimeMillis + ", previousPosition=" + PackedOffset.format(this.previousPosition) + ", previousPressed=" + this.previousPressed + ", isConsumed=" + this.isConsumed() + ", type=" + PointerKind.format(this.type) + ", historical=" + this.getHistorical() + ",scrollDelta=" + PackedOffset.format(this.scrollDelta) + ')';
        return text;
    }

    private final long pointerId;
    private final long uptimeMillis;
    private final long position;
    private final boolean pressed;
    private final long previousUptimeMillis;
    private final long previousPosition;
    private final boolean previousPressed;

    /**
     * Not final because copy replaces it with the source's instance.
     */
    private ConsumedState consumed;
    private final int type;
    /**
     * Boxed so that null can mark a pressure that was never given.
     */
    private Float pressure;
    /**
     * Null unless set by the constructor that takes a list.
     */
    private List historical;
    private final long scrollDelta;
}
