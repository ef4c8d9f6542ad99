/*
 * Holds the crop centre as it is stored, and the two requests the crop interaction can make.
 */
package app.filecache

/**
 * The crop centre, as fractions of the image's width and height.
 */
data class CropRequest(val x: Float, val y: Float)

/**
 * What the crop interaction asks for: a new centre, or a new crop of the whole image.
 */
sealed class CropResult {
    /**
     * Carries the centre as fractions; the tests expect setPanOffset(0.25f, 0.75f) to produce
     * Center(0.25f, 0.75f).
     */
    data class Center(val x: Float, val y: Float) : CropResult()

    object Request : CropResult()
}
