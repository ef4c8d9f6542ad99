/*
 * The outcome of sampling the image: nothing yet, or a colour with its palette.
 */
package app.filecache

import androidx.palette.graphics.Palette

/**
 * The colours sampled from the wallpaper image, if any.
 */
sealed class SampleState

object EmptySample : SampleState()

class ColorSample(val color: Int, val swatch: Palette) : SampleState()
