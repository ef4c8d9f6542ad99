/*
 * Turns the view model's image state into the drawable to show. Loading and Empty both map to
 * null, so the view is cleared until an image is loaded.
 */
package app.drawable

import android.graphics.drawable.Drawable
import app.filecache.ImageSource.ImageSourceLoaded
import app.filecache.WallpaperViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The drawable to show: the loaded image, or null while there is none.
 */
class DrawableProvider(viewModel: WallpaperViewModel) {
    val drawableFlow: Flow<Drawable?> =
        viewModel.result.map { (it as? ImageSourceLoaded)?.drawable }
}
