// Stand-in for the UI's colour conversion: the ARGB int of an a2_2 value.
package t0

object c2_2 {
    fun j(value: Long): Int = (value ushr 32).toInt()
}
