/*
 * Robolectric tests that play a three-frame GIF through GifDrawable and read the shown frame from
 * pixel (0, 0), plus direct checks of GifDecoder and BitmapPool. Each drawable gets a callback
 * that posts its frame runnables to a main-looper handler, with the drawable as token. play() then
 * advances that looper in 10 ms steps and records every colour change with the uptime at which it
 * was seen. Timing checks allow tolerances because a change is only noticed at the next step.
 */
package gif.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.awaitUntil
import gif.decoder.GifDecoder
import gif.descriptor.GifDescriptor
import gif.loop.LoopMode
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Robolectric supplies the Bitmap, Canvas, Handler and looper behaviour these tests draw and
 * schedule with.
 */
@RunWith(RobolectricTestRunner::class)
class GifDrawableTest {
    /** Three 2x2 frames, red (last pixel transparent), green and blue, of 100, 200 and 300 ms; two loops. */
    private val anim = File("src/test/resources/gif/anim.gif").readBytes()
    /**
     * Frames posted here only run when play() idles the main looper, so nothing advances between
     * calls.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Schedules the drawable's frames on the main looper, as a view would. */
    private val callback = object : Drawable.Callback {
        // Nothing needs redrawing here, because shownColor draws the current frame each time it is
        // called.
        override fun invalidateDrawable(who: Drawable) {}

        override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
            // The drawable is the token, so unscheduleDrawable removes only this drawable's posts;
            // time is on the uptimeMillis clock that postAtTime expects.
            handler.postAtTime(what, who, time)
        }

        override fun unscheduleDrawable(who: Drawable, what: Runnable) {
            handler.removeCallbacks(what, who)
        }
    }

    /**
     * Each call builds its own descriptor and drawable, so tests share no playback state; the
     * callback is set before any start() so frames are scheduled on the handler.
     */
    private fun gif(bytes: ByteArray = anim) = GifDrawable(GifDescriptor(bytes)).also { it.callback = callback }

    private fun GifDrawable.shownColor(): Int {
        // The red frame's transparent pixel is its last one, so pixel (0, 0) reads red, green or
        // blue in every frame.
        val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap.getPixel(0, 0)
    }

    /** Each colour shown over the given time, with the uptime at which it appeared. */
    private fun GifDrawable.play(millis: Long): List<Pair<Int, Long>> {
        // The first entry is the colour shown before any step, with the uptime at which play
        // began.
        val shown = mutableListOf(shownColor() to SystemClock.uptimeMillis())
        // With millis 1400 this runs 140 steps of 10 ms, and a change is timed at the step after
        // it happens.
        repeat((millis / 10).toInt()) {
            Thread.sleep(5)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            val color = shownColor()
            // Only changes are kept, so a colour held across steps or loops appears once in a row.
            if (color != shown.last().first) shown += color to SystemClock.uptimeMillis()
        }
        return shown
    }

    private fun GifDrawable.colorsShown(millis: Long) = play(millis).map { it.first }

    @Test
    fun framesAdvanceWithTheirDelaysAndWrap() {
        val drawable = gif()
        drawable.loopMode = LoopMode.Infinite
        drawable.start()
        // A second start must not add a second frame chain; a doubled chain would shorten the gaps
        // checked below.
        drawable.start()
        val shown = drawable.play(1400)
        assertEquals(
            listOf(Color.RED, Color.GREEN, Color.BLUE, Color.RED, Color.GREEN, Color.BLUE),
            shown.take(6).map { it.first }
        )
        // Green shows 200 ms, blue 300, red 100, green 200 again: one chain despite two starts
        val times = shown.map { it.second }
        // Six times give five gaps; drop(1) leaves the gaps for green, blue, red and green, which
        // must fall in, say, 180..240 for 200 ms.
        val delays = times.zipWithNext { a, b -> b - a }.drop(1).take(4)
        listOf(200L, 300L, 100L, 200L).zip(delays).forEach { (expected, actual) ->
            assertTrue("$delays", actual in expected - 20..expected + 40)
        }
    }

    @Test
    fun loopModesDecideHowOftenItPlays() {
        val frames = listOf(Color.RED, Color.GREEN, Color.BLUE)
        val twice = gif()
        // With no loop mode set, it comes from the file, which asks for two loops.
        assertEquals(LoopMode.Limited(2), twice.loopMode)
        twice.start()
        // 2000 ms covers two 600 ms loops, after which blue stays and adds no entry.
        assertEquals(frames + frames, twice.colorsShown(2000))
        val once = gif().apply { loopMode = LoopMode.Limited(1) }
        once.start()
        assertEquals(frames, once.colorsShown(1200))
        val never = gif().apply { loopMode = LoopMode.Disabled }
        never.start()
        assertEquals(listOf(Color.RED), never.colorsShown(500))
        // NETSCAPE loop count 0 is endless; without that block the GIF plays once
        assertEquals(LoopMode.Infinite, gif(anim.copyOf().also { it[0x29] = 0 }).loopMode)
        // Joins the bytes before 0x19 to those from 0x2c onward, leaving 0x19 to 0x2b out.
        val noLoopBlock = anim.copyOfRange(0, 0x19) + anim.copyOfRange(0x2c, anim.size)
        assertEquals(LoopMode.Limited(1), gif(noLoopBlock).loopMode)
    }

    @Test
    fun stopAndHidingHoldTheFrame() {
        val drawable = gif().apply { loopMode = LoopMode.Infinite }
        drawable.start()
        awaitUntil { drawable.shownColor() == Color.GREEN }
        drawable.stop()
        assertFalse(drawable.isRunning)
        // 800 ms is more than a whole loop, yet green stays while stopped.
        assertEquals(listOf(Color.GREEN), drawable.colorsShown(800))
        drawable.start()
        // Restarting goes on from the held green frame to blue rather than back to red.
        assertEquals(listOf(Color.GREEN, Color.BLUE), drawable.colorsShown(250))
        drawable.setVisible(false, false)
        // Hiding holds the frame just as stop() does.
        assertEquals(listOf(Color.BLUE), drawable.colorsShown(800))
        drawable.setVisible(true, false)
        awaitUntil { drawable.shownColor() == Color.RED }
    }

    @Test
    fun copyKeepsThePositionAndSizeFollowsThePixelAspectRatio() {
        val drawable = gif()
        drawable.start()
        awaitUntil { drawable.shownColor() == Color.BLUE }
        // The copy does not get the original's callback, so the next line gives it the
        // handler-backed one.
        val copy = drawable.constantState!!.newDrawable() as GifDrawable
        copy.callback = callback
        val start = SystemClock.uptimeMillis()
        copy.start()
        val shown = copy.play(400)
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE), shown.map { it.first })
        // The copy went on after the blue frame with the red one, shown its 100 ms before green
        assertTrue(shown[1].second - start >= 90)
        assertEquals(2 to 2, drawable.intrinsicWidth to drawable.intrinsicHeight)
        // Aspect byte 113 is (113 + 15) / 64 = 2: wider; 17 is a half: taller
        val wide = gif(anim.copyOf().also { it[12] = 113 })
        assertEquals(4 to 2, wide.intrinsicWidth to wide.intrinsicHeight)
        val tall = gif(anim.copyOf().also { it[12] = 17 })
        assertEquals(2 to 4, tall.intrinsicWidth to tall.intrinsicHeight)
    }

    @Test
    fun decoderComposesFramesAndReportsFailures() {
        val decoder = GifDecoder(GifDescriptor(anim))
        val pixels = IntArray(4)
        // Unit means success; a failed read returns something else, as the broken file shows
        // below.
        assertEquals(Unit, decoder.readFrame(0, pixels))
        // The 2x2 frame fills a row-major array of four pixels, and the transparent one reads 0.
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE, 0), pixels.toList())
        assertEquals(listOf(100, 200, 300), List(3) { decoder.getFrameDelay(it) })
        // Frame 2 can be read straight after frame 0, and the decoder's position then follows it.
        assertEquals(Unit, decoder.readFrame(2, pixels))
        assertEquals(List(4) { Color.BLUE }, pixels.toList())
        assertEquals(2, decoder.currentFrameIndex)

        // Its second frame's data is broken: the drawable skips it, shows the third and loops
        val broken = File("src/test/resources/gif/broken.gif").readBytes()
        assertNotEquals(Unit, GifDecoder(GifDescriptor(broken)).readFrame(1, pixels))
        val drawable = gif(broken)
        drawable.start()
        // 700 ms covers red, the skipped green, blue and the wrap back to red.
        assertEquals(listOf(Color.RED, Color.BLUE, Color.RED), drawable.colorsShown(700))
    }

    @Test
    fun poolReusesBitmapsUnderFourTimesTheSize() {
        val pool = BitmapPool()
        val big = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // The released 100x100 ARGB bitmap takes 40,000 bytes.
        pool.release(big)
        // 40,000 bytes is not under four times 10x10 ARGB (400 bytes): a new bitmap
        assertNotSame(big, pool.getBitmap(10, 10, Bitmap.Config.ARGB_8888))
        val reused = pool.getBitmap(60, 60, Bitmap.Config.ARGB_8888)
        assertSame(big, reused)
        // 60x60 ARGB needs 14,400 bytes, four times that is 57,600, and 40,000 is under it, so the
        // pooled bitmap is reconfigured and returned.
        assertEquals(60 to 60, reused.width to reused.height)
        // Taken out, it is not handed out twice; a recycled one is not pooled
        assertNotSame(big, pool.getBitmap(60, 60, Bitmap.Config.ARGB_8888))
        big.recycle()
        pool.release(big)
        // Had the recycled bitmap been pooled, this request would have returned it.
        assertNotSame(big, pool.getBitmap(100, 100, Bitmap.Config.ARGB_8888))
    }
}
