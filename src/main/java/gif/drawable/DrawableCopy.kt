@file:JvmName("DrawableCopy")

package gif.drawable

import android.graphics.drawable.Drawable

/**
 * A separate drawable of the same image, so that drawing it moves nothing of the shown one.
 */
fun copyOf(drawable: Drawable): Drawable = drawable.constantState?.newDrawable() ?: drawable
