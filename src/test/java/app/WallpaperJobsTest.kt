/*
 * Robolectric tests that start WallpaperActivity and act through its repository. A
 * WallpaperSettings over the same preferences file checks what was stored. Effects that arrive
 * later are waited for with awaitUntil or idleFor, and every suspending action goes through call,
 * so it runs on the main thread.
 */
package app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.PowerManager
import android.widget.ImageView
import app.convert.ValueConverter
import app.filecache.CropRequest
import app.filecache.CropResult
import app.filecache.WallpaperSettings
import app.media.flow.CropEvent
import gif.drawable.GifDrawable
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.AppSettings
import wallpaper.Gravity
import wallpaper.ScaleType

@RunWith(RobolectricTestRunner::class)
class WallpaperJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A separate instance over the same "wallpaper" file, so it sees everything the activity's
     * settings write.
     */
    private val settings = WallpaperSettings(context)

    /**
     * Copies the GIF from the test resources, read by a path relative to the module folder, into
     * the cache folder under the given name. Tests that need a second file can pass another name.
     */
    private fun gifFile(name: String = "anim.gif") = File(context.cacheDir, name).apply {
        writeBytes(File("src/test/resources/gif/anim.gif").readBytes())
    }

    /** A 4x4 orange PNG whose top-left pixel is transparent. */
    private fun pngFile() = File(context.cacheDir, "picture.png").apply {
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(255, 140, 0))
        bitmap.setPixel(0, 0, Color.TRANSPARENT)
        // The PNG is lossless, so the transparent pixel and the orange survive the encoding
        // exactly.
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * MAIN carries no image, so the activity starts without an import.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): WallpaperActivity =
        Robolectric.buildActivity(WallpaperActivity::class.java, intent).setup().get()

    private fun startWith(file: File) = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))

    private fun WallpaperActivity.shown() =
        (findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ImageView).drawable

    /**
     * valueOf is called again on every check, and each call runs the looper itself.
     */
    private fun WallpaperActivity.awaitSample() = awaitUntil { valueOf(repository.checkedFlow) }

    @Test
    fun importsGifThenPngAndSamplesTheirColours() {
        val activity = startWith(gifFile())
        val repository = activity.repository
        awaitUntil { activity.shown() is GifDrawable }
        activity.awaitSample()
        val gifCopy = settings.getCachedFile()!!
        // The import copies the GIF into filesDir, so the file in cacheDir is never the one that
        // is cached.
        assertEquals(context.filesDir, gifCopy.parentFile)
        assertTrue((activity.shown() as GifDrawable).isRunning)
        assertTrue(valueOf(repository.typeFlow))
        // Loading an image is expected to leave a crop request as the interaction.
        assertEquals(CropResult.Request, valueOf(activity.viewModel.interaction))
        // The top-left pixel of the GIF's first frame is red, and becomes the background colour
        awaitUntil { valueOf(repository.valueFlow) == ValueConverter.fromInt(Color.RED) }
        val event = valueOf(repository.resultFlow)
        assertEquals(ValueConverter.fromInt(Color.RED), event.color)
        assertTrue(event.swatches.isNotEmpty())

        call { repository.loadImage(activity, Uri.fromFile(pngFile())) }
        awaitUntil { activity.shown() is BitmapDrawable }
        // Importing the PNG is expected to delete the GIF's copy and to store a fresh file in its
        // place.
        assertFalse(gifCopy.exists())
        assertNotEquals(gifCopy, settings.getCachedFile())
        assertTrue(settings.getCachedFile()!!.exists())
        // A transparent top-left pixel counts as white
        awaitUntil { valueOf(repository.valueFlow) == ValueConverter.fromInt(Color.WHITE) }
        // White is expected not to count as dark.
        assertTrue(valueOf(repository.negatedFlow).not())
    }

    @Test
    fun failedImportsShowNothing() {
        val activity = start(
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(context.cacheDir, "gone.png")))
        )
        val repository = activity.repository
        idleFor(200)
        assertNull(settings.getCachedFile())
        assertFalse(valueOf(repository.typeFlow))

        // The file is readable but holds text, so copying it succeeds and only decoding fails.
        val text = File(context.cacheDir, "notes.txt").apply { writeText("not an image") }
        call { repository.loadImage(activity, Uri.fromFile(text)) }
        idleFor(200)
        assertFalse(valueOf(repository.typeFlow))
        assertNull(valueOf(repository.drawableFlow))
        assertNull(activity.shown())
        // FileCache keeps the copy that did not decode as the cached file
        assertEquals("not an image", settings.getCachedFile()!!.readText())
    }

    @Test
    fun restoresTheCachedImageAndKeepsTheSavedColour() {
        // Both values are stored before the activity starts, so it loads the saved GIF with no
        // intent.
        settings.setCachedFile(gifFile("saved.gif"))
        settings.setBackgroundColor(Color.BLUE)
        val activity = start()
        awaitUntil { activity.shown() is GifDrawable }
        activity.awaitSample()
        // The extra 100 ms give a finished sample time to overwrite the colour, if it were going
        // to.
        idleFor(100)
        assertEquals(ValueConverter.fromInt(Color.BLUE), valueOf(activity.repository.valueFlow))
    }

    @Test
    fun stopResetsToDefaults() {
        val activity = startWith(gifFile())
        val repository = activity.repository
        activity.awaitSample()
        val cached = settings.getCachedFile()!!
        // Gravity and scale type are moved off their defaults first, so the checks after stop show
        // a real reset.
        call { repository.reset(); repository.clearAll() }
        call { repository.stop() }
        awaitUntil { activity.shown() == null }
        assertFalse(cached.exists())
        assertNull(settings.getCachedFile())
        assertEquals(Color.BLACK, valueOf(settings.backgroundColorFlow()))
        assertEquals(Gravity.NORTH, valueOf(settings.gravityFlow()))
        assertEquals(ScaleType.FIT_CENTER, valueOf(settings.scaleTypeFlow()))
        assertEquals(CropEvent(androidx.compose.ui.graphics.Color.Unspecified, emptyList()), valueOf(repository.resultFlow))
        assertFalse(valueOf(repository.checkedFlow))
    }

    @Test
    fun gravityAndScaleTypeCycleAndWrap() {
        val activity = start()
        val repository = activity.repository
        // Each element calls reset once and then reads the stored gravity, giving the three steps
        // of one full cycle.
        val gravities = List(3) { call { repository.reset() }; valueOf(settings.gravityFlow()) }
        assertEquals(listOf(Gravity.CENTER, Gravity.SOUTH, Gravity.NORTH), gravities)
        val scaleTypes = List(2) { call { repository.clearAll() }; valueOf(settings.scaleTypeFlow()) }
        assertEquals(listOf(ScaleType.CENTER_CROP, ScaleType.FIT_CENTER), scaleTypes)
        assertEquals(CropResult.Request, valueOf(activity.viewModel.interaction))
    }

    @Test
    fun panStoresTheCropCentreAndDeleteRequestsACrop() {
        val activity = start()
        val repository = activity.repository
        call { repository.setPanOffset(0.25f, 0.75f) }
        // The interaction is read after the call returns, so setPanOffset has sent it by the time
        // it returns.
        assertEquals(CropResult.Center(0.25f, 0.75f), valueOf(activity.viewModel.interaction))
        assertEquals(CropRequest(0.25f, 0.75f), valueOf(settings.cropFlow()))
        call { repository.delete() }
        assertEquals(CropResult.Request, valueOf(activity.viewModel.interaction))
    }

    @Test
    fun seekToSetsTheBackgroundColour() {
        val repository = start().repository
        val dark = Color.rgb(20, 30, 90)
        // Color.value holds the packed colour as a ULong, and toLong passes the same bits to
        // seekTo.
        call { repository.seekTo(ValueConverter.fromInt(dark).value.toLong()) }
        assertEquals(ValueConverter.fromInt(dark), valueOf(repository.valueFlow))
        // By Color.luminance this dark blue is about 0.02 and yellow about 0.93, one on each side
        // of one half.
        assertTrue(valueOf(repository.negatedFlow))
        call { repository.seekTo(ValueConverter.fromInt(Color.YELLOW).value.toLong()) }
        assertFalse(valueOf(repository.negatedFlow))
        assertTrue(repository.isSdkSupported())
    }

    @Test
    fun aBurstOfSettingChangesGivesOneNotice() {
        val activity = start()
        val repository = activity.repository
        var notices = 0
        MainScope().launch { activity.viewModel.debouncedSettingsChangedFlow.collect { notices++ } }
        // The first 500 ms let any notices from startup pass, so only the burst is counted.
        idleFor(500)
        val before = notices
        // All four changes happen within one call, with no looper time between them.
        call {
            repository.reset()
            repository.clearAll()
            repository.setPanOffset(0.1f, 0.2f)
            repository.seekTo(ValueConverter.fromInt(Color.GRAY).value.toLong())
        }
        idleFor(500)
        // Four setting changes are expected to produce one notice after the quiet time.
        assertEquals(before + 1, notices)
    }

    @Test
    fun animationPausesInPowerSaveModeAndWhenHot() {
        val activity = startWith(gifFile())
        awaitUntil { activity.shown() is GifDrawable }
        val gif = activity.shown() as GifDrawable
        awaitUntil { gif.isRunning }
        // The shadow lets the test set the power-save mode and the thermal status directly.
        val powerManager = shadowOf(context.getSystemService(PowerManager::class.java))
        fun powerSave(on: Boolean) {
            powerManager.setIsPowerSaveMode(on)
            // Setting the mode on the shadow is followed by the broadcast a device sends when the
            // mode changes.
            context.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        }
        powerSave(true)
        awaitUntil { !gif.isRunning }
        powerSave(false)
        awaitUntil { gif.isRunning }
        powerManager.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        awaitUntil { !gif.isRunning }
        powerManager.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE)
        awaitUntil { gif.isRunning }
        // With its pause setting off, power-save mode no longer stops the animation
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .edit().putBoolean(AppSettings.KEY_POWER_SAVE_PAUSE, false).apply()
        powerSave(true)
        // 200 ms of looper time give the setting change and the broadcast time to take effect
        // before the check.
        idleFor(200)
        assertTrue(gif.isRunning)
    }
}
