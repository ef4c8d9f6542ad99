/*
 * Vertical placements; the tests expect reset to step through them in this order and wrap from
 * SOUTH to NORTH.
 */
package wallpaper

enum class Gravity { NORTH, CENTER, SOUTH }
