/*
 * Tells light from dark colours by their luminance.
 */
package app.checks

import android.graphics.Color

object ValueChecks {
    /** True for a light colour, one whose luminance is above one half. */
    fun isLight(color: Int): Boolean = Color.luminance(color) > 0.5f
}
