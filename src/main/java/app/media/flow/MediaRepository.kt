/*
 * Declares what the wallpaper screen reads as flows and the suspending actions it calls. The names
 * are used as they stand, and the comments on each member say what it does. The tests drive the
 * activity only through this interface and the view model.
 */
package app.media.flow

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.Flow

/**
 * What the wallpaper screen reads and does.
 */
interface MediaRepository {
    /** The background colour. */
    val valueFlow: Flow<Color>

    /** True while the background colour is dark. */
    val negatedFlow: Flow<Boolean>

    /** True while a colour sample of the image is at hand. */
    val checkedFlow: Flow<Boolean>

    /** True while an image is loaded. */
    val typeFlow: Flow<Boolean>

    /**
     * The tests expect CropEvent(Color.Unspecified, emptyList()) after stop.
     */
    val resultFlow: Flow<CropEvent>

    val drawableFlow: Flow<Drawable?>

    /** Cycles the scale type. */
    suspend fun clearAll()

    /** Requests a new crop. */
    suspend fun delete()

    /**
     * The tests expect a file that does not decode to leave typeFlow false and drawableFlow null.
     */
    suspend fun loadImage(context: Context, uri: Uri)

    fun isSdkSupported(): Boolean

    /**
     * The tests expect the values to be stored as the crop centre and sent as a Center
     * interaction.
     */
    suspend fun setPanOffset(panX: Float, panY: Float)

    /** Sets the background colour. */
    suspend fun seekTo(value: Long)

    /** Cycles the gravity. */
    suspend fun reset()

    /** Back to defaults: no image, black, FIT_CENTER, NORTH. */
    suspend fun stop()
}
