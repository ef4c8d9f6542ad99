/*
 * Shows one ImageView whose drawable follows the repository's drawable flow, and lets its
 * animation run only while the view model reports power. onCreate builds the view model over both
 * settings stores and gives it to the repository and drawable provider. It then starts one
 * coroutine that collects the two flows and, for a VIEW or SEND intent, a second that imports the
 * image. Both live in scope, which onDestroy cancels.
 */
package app

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import app.drawable.DrawableProvider
import app.filecache.WallpaperSettings
import app.filecache.WallpaperViewModel
import app.media.flow.MediaFlowRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import settings.AppSettings

/**
 * Shows the wallpaper, animates it while power allows, and imports the image it was started with.
 */
class WallpaperActivity : Activity() {
    /**
     * SupervisorJob keeps a failed import from cancelling the drawable collector that shares this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Tests read it from outside, but only onCreate sets it, and reading it before onCreate
     * throws.
     */
    lateinit var viewModel: WallpaperViewModel
        private set
    lateinit var repository: MediaFlowRepository
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ImageView(this)
        setContentView(imageView)
        viewModel = WallpaperViewModel(
            applicationContext, scope, WallpaperSettings(this), AppSettings(this)
        )
        repository = MediaFlowRepository(viewModel, DrawableProvider(viewModel))
        scope.launch {
            // combine waits for one value from each flow and then emits the latest pair whenever
            // either changes. A power change alone brings the same drawable again, and the
            // identity check skips setting it a second time.
            combine(repository.drawableFlow, viewModel.wallpaperPowered, ::Pair)
                .collect { (drawable, powered) ->
                    if (imageView.drawable !== drawable) {
                        imageView.setImageDrawable(drawable)
                    }
                    (drawable as? Animatable)?.run { if (powered) start() else stop() }
                }
        }
        // An intent with any other action, such as MAIN, gives a null uri, and nothing is
        // imported.
        imageUri(intent)?.let { uri -> scope.launch { repository.loadImage(this@WallpaperActivity, uri) } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The extra is read with the older untyped getParcelableExtra, which is deprecated.
     */
    @Suppress("DEPRECATION")
    private fun imageUri(intent: Intent): Uri? = when (intent.action) {
        Intent.ACTION_VIEW -> intent.data
        Intent.ACTION_SEND -> intent.getParcelableExtra(Intent.EXTRA_STREAM)
        else -> null
    }
}
