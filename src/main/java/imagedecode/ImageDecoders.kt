/*
 * Chooses a decoder from the first four bytes: data starting with "GIF8" becomes a GifDrawable,
 * and anything else goes to BitmapFactory. Every failure, including a null bitmap, is caught by
 * runCatching and returned as a failed Result.
 */
package imagedecode

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import gif.descriptor.GifDescriptor
import gif.drawable.GifDrawable
import java.io.File
import java.io.InputStream

/**
 * Decodes a GIF into an animated GifDrawable and any other image into a BitmapDrawable.
 */
object ImageDecoders {
    private val GIF_SIGNATURE = "GIF8".toByteArray()

    /**
     * Input shorter than four bytes is never taken as a GIF and goes to BitmapFactory instead.
     */
    private fun isGif(head: ByteArray) =
        head.size >= GIF_SIGNATURE.size && GIF_SIGNATURE.indices.all { head[it] == GIF_SIGNATURE[it] }

    /**
     * BitmapFactory returns null for data it cannot decode. checkNotNull turns that into an
     * exception, which runCatching returns as a failure.
     */
    private fun bitmapDrawable(bitmap: Bitmap?): Drawable =
        BitmapDrawable(null as Resources?, checkNotNull(bitmap) { "Not a decodable image" })

    /** Decodes from the file itself, so a large GIF is not held in memory. */
    fun fromFile(file: File): Result<Drawable> = runCatching {
        // Only the first four bytes are read here; a file shorter than that gives fewer bytes.
        val head = file.inputStream().use { it.readNBytes(GIF_SIGNATURE.size) }
        if (isGif(head)) {
            // Any exception from the GIF's constructor, such as a GIF that cannot be decoded, is
            // caught by runCatching.
            GifDrawable(GifDescriptor(file))
        } else {
            bitmapDrawable(BitmapFactory.decodeFile(file.path))
        }
    }

    /** Reads the whole stream, then closes it. */
    fun fromStream(stream: InputStream): Result<Drawable> = runCatching {
        // Every byte is loaded before the check, and the same array then feeds either decoder.
        val bytes = stream.use { it.readBytes() }
        if (isGif(bytes)) {
            GifDrawable(GifDescriptor(bytes))
        } else {
            bitmapDrawable(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        }
    }
}
