package app.media.flow

import app.convert.ValueConverter
import app.filecache.ColorSample
import t0.a2_2

/**
 * A sampled colour and the image's palette swatches.
 */
data class CropEvent(val color: a2_2, val swatches: List<a2_2>)

object ColorSampleMapper {
    fun toCropEvent(sample: ColorSample): CropEvent = CropEvent(
        ValueConverter.fromInt(sample.color),
        sample.swatch.swatches.map { ValueConverter.fromInt(it.rgb) }
    )
}
