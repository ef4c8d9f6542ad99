/*
 * The three states the view model's result can take, two of them singletons.
 */
package app.filecache

import android.graphics.drawable.Drawable

/**
 * The state of the wallpaper image: being loaded, none, or a decoded drawable.
 */
sealed class ImageSource {
    object ImageSourceLoading : ImageSource()

    object ImageSourceEmpty : ImageSource()

    class ImageSourceLoaded(val drawable: Drawable) : ImageSource()
}
