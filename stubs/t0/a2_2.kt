// Stand-in for the UI's colour value: an ARGB colour packed in the upper 32 bits of a Long.
package t0

@JvmInline
value class a2_2(val value: Long) {
    companion object b {
        /** The colour that stands for "none": no ARGB int packs to it. */
        fun a(): a2_2 = a2_2(0x10L)
    }
}
