/*
 * Scale types; the tests expect clearAll to alternate between the two.
 */
package wallpaper

enum class ScaleType { FIT_CENTER, CENTER_CROP }
