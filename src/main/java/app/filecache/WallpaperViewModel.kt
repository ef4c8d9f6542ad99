/*
 * Publishes wallpaper settings and the current wallpaper image as flows, and derives a sampled
 * color and palette from each loaded image. On construction it launches collectors in the app
 * scope. The cached file goes into result, each result becomes SampleState through
 * loadSwatchesFlow, and a ColorSample is written back as the background color once firstLoad is
 * false. Gravity, scale type, crop, background color and every result each emit into
 * _settingsChanged, which consumers read debounced. applyDefaults and importWallpaper clear
 * firstLoad before emitting, so only their images, not the startup cached image, replace the
 * stored color.
 */
package app.filecache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.palette.graphics.Palette
import app.filecache.CropResult.Center
import app.filecache.CropResult.Request
import app.filecache.ImageSource.ImageSourceEmpty
import app.filecache.ImageSource.ImageSourceLoaded
import gif.drawable.copyOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import settings.AppSettings
import wallpaper.Gravity
import wallpaper.ScaleType

class WallpaperViewModel(
    context: Context,
    appScope: CoroutineScope,
    private val wallpaperSettings: WallpaperSettings,
    appSettings: AppSettings
) {
    val wallpaperFlow: Flow<Int> get() = wallpaperSettings.backgroundColorFlow()
    // Powered unless one of the pause settings is on while its condition holds
    val wallpaperPowered: Flow<Boolean> = combine(
        appSettings.powerSavePause(),
        powerSaveModeFlow(context),
        appSettings.thermalGuard(),
        thermalStatusFlow(context),
    ) { enabled, power, thermalGuard, heat ->
        !(enabled && power) && !(thermalGuard && heat)
    }
    val gravity: Flow<Gravity> get() = wallpaperSettings.gravityFlow()
    val scaleType: Flow<ScaleType> get() = wallpaperSettings.scaleTypeFlow()
    val crop: Flow<CropRequest> get() = wallpaperSettings.cropFlow()

    /**
     * Starts as EmptySample, and returns to EmptySample at the start of each loaded image before
     * its ColorSample arrives.
     */
    private val _source = MutableStateFlow<SampleState>(EmptySample)
    val source: Flow<SampleState> get() = _source
    /**
     * Emitting never suspends here: with one replay slot and DROP_OLDEST, a new value evicts the
     * old one, and late collectors see only the latest interaction.
     */
    private val _interaction = MutableSharedFlow<CropResult>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val interaction: Flow<CropResult> get() = _interaction.asSharedFlow()
    private val _settingsChanged = MutableSharedFlow<Unit>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Bursts of changes within 200 ms collapse into a single emission, so one gravity, scale and
     * crop change together trigger one refresh.
     */
    val debouncedSettingsChangedFlow: Flow<Unit> get() = _settingsChanged.debounce(200)
    /**
     * The replay slot matters because sendCurrentWallpaper emits before the result collector in
     * init is launched; without replay the cached image would be lost.
     */
    private val _result = MutableSharedFlow<ImageSource>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Stays true until a user action or an empty result, so the sample of the cached image at
     * startup leaves the stored background color unchanged.
     */
    private var firstLoad = true
    val result: Flow<ImageSource> get() = _result

    init {
        appScope.launch {
            sendCurrentWallpaper()
            gravity.onEach { _settingsChanged.emit(Unit) }.launchIn(this)
            scaleType.onEach { _settingsChanged.emit(Unit) }.launchIn(this)
            crop.onEach { _settingsChanged.emit(Unit) }.launchIn(this)
            wallpaperFlow.onEach { _settingsChanged.emit(Unit) }.launchIn(this)
            result.onEach {
                if (it is ImageSourceEmpty) {
                    firstLoad = false
                }
                if (it is ImageSourceLoaded) {
                    // emitAll suspends this collector until the sampling flow completes, so a
                    // following result is handled only after the current image's ColorSample is
                    // emitted.
                    _source.emitAll(loadSwatchesFlow(it))
                } else {
                    _source.emit(EmptySample)
                }
                // Signals a refresh after source has been updated for this result.
                _settingsChanged.emit(Unit)
            }.launchIn(this)
            source.onEach {
                if (!firstLoad && it is ColorSample) {
                    wallpaperSettings.setBackgroundColor(it.color)
                }
            }.launchIn(this)
        }
    }

    suspend fun applyDefaults() {
        firstLoad = false
        // Clears the image before the file is refreshed and the defaults are written; each setter
        // then triggers its own settings-change emission.
        _result.emit(ImageSourceEmpty)
        FileCache.refreshFile(wallpaperSettings)
        setBackgroundColor(Color.BLACK)
        setScaleType(ScaleType.FIT_CENTER)
        setGravity(Gravity.NORTH)
    }

    suspend fun importWallpaper(context: Context, uri: Uri) {
        firstLoad = false
        _result.emitAll(FileCache.streamFromUri(context, wallpaperSettings, uri))
    }

    suspend fun setCropCenter(centerX: Float, centerY: Float) {
        wallpaperSettings.applyCrop(CropRequest(centerX, centerY))
        _interaction.emit(Center(centerX, centerY))
    }

    suspend fun requestCrop() {
        // Waits on the settings before emitting Request, so collectors of interaction see the
        // request only after awaitCrop returns.
        wallpaperSettings.awaitCrop()
        _interaction.emit(Request)
    }

    suspend fun setBackgroundColor(color: Int) {
        wallpaperSettings.setBackgroundColor(color)
    }

    suspend fun cycleGravity() {
        // Steps to the next enum value and wraps at the end; with three values, ordinal 2 gives (2
        // + 1) % 3 = 0.
        setGravity(Gravity.values()[(gravity.first().ordinal + 1) % Gravity.values().size])
    }

    suspend fun cycleScaleType() {
        setScaleType(ScaleType.values()[(scaleType.first().ordinal + 1) % ScaleType.values().size])
    }

    private suspend fun setGravity(gravity: Gravity) {
        // The crop request runs before the new gravity is stored, matching setScaleType.
        requestCrop()
        wallpaperSettings.setGravity(gravity)
    }

    private suspend fun setScaleType(scaleType: ScaleType) {
        requestCrop()
        wallpaperSettings.setScaleType(scaleType)
    }

    private suspend fun sendCurrentWallpaper() = withContext(Dispatchers.Default) {
        _result.emit(FileCache.loadCachedFile(wallpaperSettings))
    }

    // Samples the top-left pixel; a fully transparent one counts as white
    private fun Drawable.getPixel(): Int {
        // With bounds at full intrinsic size, drawing onto a 1×1 bitmap keeps only the top-left
        // pixel. These bounds stay set and are reused by getSwatch.
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.clipRect(0, 0, 1, 1)
        draw(canvas)
        val pixel = bitmap.getPixel(0, 0)
        bitmap.recycle()
        // Bits 24–31 hold alpha in ARGB_8888, so a zero alpha byte means fully transparent.
        return if (((pixel shr 24) and 0xff) == 0) Color.WHITE else pixel
    }

    private fun getSwatch(drawable: Drawable): Palette {
        // Draws at half size to reduce the pixels Palette processes; for a 1080×1920 drawable the
        // bitmap is 540×960 and the 0.5 scale fits the whole image.
        val bmp = Bitmap.createBitmap(
            drawable.intrinsicWidth / 2, drawable.intrinsicHeight / 2, Bitmap.Config.ARGB_8888
        )
        val cnv = Canvas(bmp)
        cnv.scale(0.5f, 0.5f)
        drawable.draw(cnv)
        val swatch = Palette.from(bmp).generate()
        bmp.recycle()
        return swatch
    }

    private suspend fun loadSwatchesFlow(it: ImageSourceLoaded): Flow<SampleState> {
        // flow is cold, so withContext only covers building the flow; its body runs later in the
        // collector's context.
        return withContext(Dispatchers.Default) {
            flow {
                emit(EmptySample)
                // Both sampling steps use the same copyOf result, so getSwatch draws with the
                // bounds getPixel set on it.
                val input = copyOf(it.drawable)
                val pixel = input.getPixel()
                val swatch = getSwatch(input)
                emit(ColorSample(pixel, swatch))
            }
        }
    }
}
