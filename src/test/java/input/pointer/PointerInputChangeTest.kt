/*
 * Tests PointerInputChange's constructors, its copy and copyWithDefaults functions, the consumed
 * state copies share, and its printed form. Positions are Longs that pack two floats, and one
 * helper picks a constructor overload by which optional values it is given. The test built with a
 * 1024 mask shows which arguments a masked constructor replaces with defaults.
 */
package input.pointer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PointerInputChangeTest {
    /**
     * x's raw bits fill the high 32 bits; y's are masked to the low 32 so a negative raw value
     * cannot overwrite them. For (3f, 4f) this gives 0x4040000040800000.
     */
    private fun offset(x: Float, y: Float) =
        (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)

    private val position = offset(3f, 4f)

    /**
     * History is only passed together with a pressure; asking for history without one throws at
     * pressure!!.
     */
    private fun change(pressure: Float? = null, historical: List<Any>? = null) = when {
        historical != null -> PointerInputChange(
            7, 100, position, true, pressure!!, 90, 0, false, false, PointerKind.MOUSE, historical, 0, null
        )
        pressure != null -> PointerInputChange(
            7, 100, position, true, pressure, 90, 0, false, false, PointerKind.MOUSE, 0, null
        )
        else -> PointerInputChange(7, 100, position, true, 90, 0, false, false, PointerKind.MOUSE, 0, null)
    }

    @Test
    fun pressureAndHistoryAreThereOnlyWhenGiven() {
        assertEquals(0.5f, change(pressure = 0.5f).pressure)
        // With no pressure argument the change reports 0.
        assertEquals(0f, change().pressure)
        assertTrue(change().historical.isEmpty())
        assertEquals(listOf("sample"), change(0.5f, listOf("sample")).historical)
    }

    @Test
    fun copiesShareTheConsumedStateAndKeepThePressure() {
        val original = change(pressure = 0.5f)
        // The copy gets a new id, time and kind but keeps the original's 0.5 pressure.
        val copy = original.copy(8, 200, 0, false, 100, position, true, PointerKind.TOUCH, listOf<Any>(), 0)
        assertEquals(0.5f, copy.pressure)
        assertEquals(8L, copy.pointerId)
        assertFalse(original.isConsumed)
        copy.consume()
        // Consuming the copy marks the original too, so both read one shared consumed state.
        assertTrue(original.isConsumed)
        // Consumed from the start when built so
        assertTrue(PointerInputChange(1, 0, 0, false, 0, 0, false, true, PointerKind.TOUCH, 0, null).isConsumed)
    }

    @Test
    fun copyWithDefaultsKeepsTheMaskedFields() {
        val original = change()
        val history = listOf("new")
        // 1 id, 4 position, 128 type come from the original; the rest from the arguments
        val copy = PointerInputChange.copyWithDefaults(
            original, 9, 500, 0, false, 400, position, true, PointerKind.STYLUS, history, 5, 1 or 4 or 128, null
        )
        assertEquals(listOf(7L, 500L, position, false), listOf(copy.pointerId, copy.uptimeMillis, copy.position, copy.pressed))
        assertEquals(listOf(position, true, PointerKind.MOUSE, 5L), listOf(copy.previousPosition, copy.previousPressed, copy.type, copy.scrollDelta))
        assertEquals(history, copy.historical)
        // The masked constructor: 512 gives the default kind, 1024 the zero scroll offset
        val defaulted = PointerInputChange(1, 0, 0, false, 1f, 0, 0, false, false, PointerKind.ERASER, position, 512 or 1024, null)
        // The ERASER argument is ignored because bit 512 is set.
        assertEquals(PointerKind.TOUCH, defaulted.type)
        assertEquals(0L, defaulted.scrollDelta)
    }

    @Test
    fun printsThroughTheFormats() {
        assertEquals(
            "PointerInputChange(id=PointerId(value=7), uptimeMillis=100, position=Offset(3.0, 4.0), " +
                "pressed=true, pressure=0.0, previousUptimeMillis=90, previousPosition=Offset(0.0, 0.0), " +
                "previousPressed=false, isConsumed=false, type=Mouse, historical=[],scrollDelta=Offset(0.0, 0.0))",
            change().toString()
        )
        // A negative value is kept as given.
        assertEquals(-3, PointerIds.createPointerId(-3).value)
    }
}
