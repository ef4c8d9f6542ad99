package app.convert

import t0.a2_2

object ValueConverter {
    /** Packs an ARGB colour into the UI's colour value. */
    fun fromInt(color: Int): a2_2 = a2_2(color.toLong() shl 32)
}
