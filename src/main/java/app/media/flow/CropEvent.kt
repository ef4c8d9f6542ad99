/*
 * Packages a colour sample for the UI as Compose colours.
 */
package app.media.flow

import androidx.compose.ui.graphics.Color
import app.convert.ValueConverter
import app.filecache.ColorSample

/**
 * A sampled colour and the image's palette swatches.
 */
data class CropEvent(val color: Color, val swatches: List<Color>)

object ColorSampleMapper {
    /**
     * Both the sampled colour and every palette swatch go through ValueConverter.fromInt. Swatches
     * keep the order in which the Palette lists them.
     */
    fun toCropEvent(sample: ColorSample): CropEvent = CropEvent(
        ValueConverter.fromInt(sample.color),
        sample.swatch.swatches.map { ValueConverter.fromInt(it.rgb) }
    )
}
