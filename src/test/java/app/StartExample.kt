/*
 * Starts WallpaperActivity on an image file given on the command line and watches the view's
 * drawable for one second of looper time. It then prints what is shown, whether it animates, how
 * many distinct frames appeared and the saved background colour. Finally it writes the window to a
 * PNG under target.
 */
package app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: opens the image named by -Dimage in the app, lets it run a second and tells
 * what the screen holds. Run by name only: mvn -B -q test -Dtest=StartExample -Dimage=FILE
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Draws the drawable into a fresh bitmap. A drawable with no intrinsic size reports -1, and
     * coerceAtLeast(1) keeps the bitmap at least 1 by 1 pixel, since a bitmap needs a positive
     * size.
     */
    private fun Drawable.picture(): Bitmap = Bitmap.createBitmap(
        intrinsicWidth.coerceAtLeast(1), intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
    ).also { draw(Canvas(it)) }

    @Test
    fun start() {
        // A missing -Dimage property fails at once with the usage hint.
        val image = File(checkNotNull(System.getProperty("image")) { "Give -Dimage=FILE" })
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(image.absoluteFile))
        val activity = Robolectric.buildActivity(WallpaperActivity::class.java, intent).setup().get()
        // The ImageView is the only child that setContentView placed under the content frame.
        val view = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ImageView
        var changes = 0
        var last: Bitmap? = null
        // The first 100 ms let the import and the first frame happen before counting starts.
        idleFor(100)
        // 100 steps of 10 ms make one second. The first picture counts as a change because last is
        // still null, so a still image reports 1 and a GIF that advances every 100 ms reports
        // about 10.
        repeat(100) {
            idleFor(10)
            val picture = view.drawable?.picture()
            if (picture != null && last?.sameAs(picture) != true) changes++
            last = picture
        }
        val drawable = view.drawable
        if (drawable == null) {
            println("Shown: nothing (the file did not import as an image)")
        } else {
            println("Shown: ${drawable.javaClass.simpleName}, ${drawable.intrinsicWidth}x${drawable.intrinsicHeight}")
            println("Animating: ${(drawable as? Animatable)?.isRunning ?: false}, frames shown in a second: $changes")
        }
        // The colour is read through the view model, which also serves the screen.
        val color = valueOf(activity.viewModel.wallpaperFlow)
        // %08X prints the int as unsigned hex, so black, -16777216, prints as #FF000000.
        println("Saved background colour: #%08X".format(color))
        val window = activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        // A relative path would depend on the working directory, so the absolute file is printed.
        val png = File("target/start-example.png").absoluteFile
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window written to $png")
    }
}
