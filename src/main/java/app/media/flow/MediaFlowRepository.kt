/*
 * Adapts a WallpaperViewModel and a DrawableProvider to the MediaRepository interface. Most flow
 * properties are getters that build a new mapped flow from the model's wallpaperFlow, source or
 * result on each access, while drawableFlow passes the provider's flow through unchanged. The
 * suspend methods forward straight to model actions, and only loadImage runs two of them in order.
 */
package app.media.flow

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import app.checks.ValueChecks
import app.convert.ValueConverter
import app.drawable.DrawableProvider
import app.filecache.ColorSample
import app.filecache.ImageSource
import app.filecache.EmptySample
import app.filecache.WallpaperViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class MediaFlowRepository(
    private val flowBasedModel: WallpaperViewModel,
    private val drawableProvider: DrawableProvider,
) : MediaRepository {

    override val valueFlow: Flow<Color>
        get() = flowBasedModel.wallpaperFlow.map { ValueConverter.fromInt(it) }

    /**
     * Emits the inverse of ValueChecks.isLight for each wallpaper value.
     */
    override val negatedFlow: Flow<Boolean>
        get() = flowBasedModel.wallpaperFlow.map { !ValueChecks.isLight(it) }

    override val checkedFlow: Flow<Boolean>
        get() = flowBasedModel.source.map { it is ColorSample }

    /**
     * True only while the model's result is in the loaded state.
     */
    override val typeFlow: Flow<Boolean>
        get() = flowBasedModel.result.map { it is ImageSource.ImageSourceLoaded }

    /**
     * The when is the lambda's value and has no else branch, so ColorSample and EmptySample must
     * cover every sample type or this stops compiling.
     */
    override val resultFlow: Flow<CropEvent>
        get() = flowBasedModel.source.map { sample ->
            when (sample) {
                is ColorSample -> ColorSampleMapper.toCropEvent(sample)
                // An empty sample yields Color.Unspecified with an empty list instead of null.
                EmptySample -> CropEvent(Color.Unspecified, emptyList())
            }
        }

    /**
     * Read once at construction and true on API 23 (M) and above.
     */
    private val sdkSupported =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    override suspend fun clearAll() = flowBasedModel.cycleScaleType()

    override suspend fun delete() = flowBasedModel.requestCrop()

    override val drawableFlow: Flow<Drawable?>
        get() = drawableProvider.drawableFlow

    // Imports the image first, then requests the crop for it.
    override suspend fun loadImage(context: Context, uri: Uri) {
        flowBasedModel.importWallpaper(context, uri)
        flowBasedModel.requestCrop()
    }

    override fun isSdkSupported(): Boolean = sdkSupported

    override suspend fun setPanOffset(panX: Float, panY: Float) =
        flowBasedModel.setCropCenter(panX, panY)

    /**
     * The Long is read as packed Compose Color bits, not as an ARGB int, and toArgb converts it to
     * the int the model takes.
     */
    override suspend fun seekTo(value: Long) =
        flowBasedModel.setBackgroundColor(Color(value.toULong()).toArgb())

    override suspend fun reset() = flowBasedModel.cycleGravity()

    override suspend fun stop() = flowBasedModel.applyDefaults()
}
