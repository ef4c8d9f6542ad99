/*
 * Three ways an animation can repeat, with a count only in the limited case.
 */
package gif.loop

/**
 * How often an animation plays: never, a number of loops, or without end.
 */
sealed class LoopMode {
    object Disabled : LoopMode()

    data class Limited(val count: Int) : LoopMode()

    object Infinite : LoopMode()
}
