/*
 * Turns a packed ARGB Int into a Compose Color.
 */
package app.convert

import androidx.compose.ui.graphics.Color

object ValueConverter {
    /** Packs an ARGB colour into the UI's colour value. */
    fun fromInt(color: Int): Color = Color(color)
}
