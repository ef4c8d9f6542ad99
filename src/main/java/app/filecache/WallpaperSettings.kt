/*
 * Reads and writes the wallpaper's settings in the private "wallpaper" preferences file: the
 * cached image's path, background colour, gravity, scale type and crop centre. Every setter writes
 * with apply, and every flow is built on valueFlow, so a collector of a flow receives each value a
 * setter stores. Keys never written read as black, NORTH, FIT_CENTER and a centred crop.
 */
package app.filecache

import android.content.Context
import android.graphics.Color
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import settings.valueFlow
import wallpaper.Gravity
import wallpaper.ScaleType

/**
 * The wallpaper's stored settings. Each flow gives the stored value, then every change.
 */
class WallpaperSettings(context: Context) {
    private val prefs = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)

    /**
     * No stored path, including one cleared by setCachedFile(null), gives a null file.
     */
    fun getCachedFile(): File? = prefs.getString(KEY_CACHED_FILE, null)?.let(::File)

    fun setCachedFile(file: File?) {
        // putString with a null value removes the key, so passing null clears the cached file.
        prefs.edit().putString(KEY_CACHED_FILE, file?.path).apply()
    }

    /** The background colour behind the wallpaper. */
    fun backgroundColorFlow(): Flow<Int> =
        prefs.valueFlow(KEY_BACKGROUND_COLOR) { getInt(KEY_BACKGROUND_COLOR, Color.BLACK) }

    fun setBackgroundColor(color: Int) {
        prefs.edit().putInt(KEY_BACKGROUND_COLOR, color).apply()
    }

    fun gravityFlow(): Flow<Gravity> = prefs.valueFlow(KEY_GRAVITY) {
        // Enums are stored by name, and a missing key falls back to the NORTH constant's name.
        Gravity.valueOf(getString(KEY_GRAVITY, null) ?: Gravity.NORTH.name)
    }

    fun setGravity(gravity: Gravity) {
        prefs.edit().putString(KEY_GRAVITY, gravity.name).apply()
    }

    fun scaleTypeFlow(): Flow<ScaleType> = prefs.valueFlow(KEY_SCALE_TYPE) {
        ScaleType.valueOf(getString(KEY_SCALE_TYPE, null) ?: ScaleType.FIT_CENTER.name)
    }

    fun setScaleType(scaleType: ScaleType) {
        prefs.edit().putString(KEY_SCALE_TYPE, scaleType.name).apply()
    }

    /** The crop centre; both coordinates are stored as one string so they change together. */
    fun cropFlow(): Flow<CropRequest> = prefs.valueFlow(KEY_CROP) {
        // With nothing stored this reads "0.5 0.5", the image centre. applyCrop(CropRequest(0.25f,
        // 0.75f)) stores "0.25 0.75", which splits on the space back into 0.25 and 0.75.
        val (x, y) = (getString(KEY_CROP, null) ?: "0.5 0.5").split(' ').map(String::toFloat)
        CropRequest(x, y)
    }

    fun applyCrop(crop: CropRequest) {
        prefs.edit().putString(KEY_CROP, "${crop.x} ${crop.y}").apply()
    }

    /**
     * Gives the stored crop once; first then stops collecting, which unregisters the flow's
     * listener.
     */
    suspend fun awaitCrop(): CropRequest = cropFlow().first()

    /**
     * The keys are private, so the flows and setters above are the only way this class touches the
     * file.
     */
    private companion object {
        const val KEY_CACHED_FILE = "cached_file"
        const val KEY_BACKGROUND_COLOR = "background_color"
        const val KEY_GRAVITY = "gravity"
        const val KEY_SCALE_TYPE = "scale_type"
        const val KEY_CROP = "crop"
    }
}
