/*
 * Resolves a content Uri to a local file, decodes it into an image source, and records that file
 * in the wallpaper settings so it can be reloaded or cleared later. streamFromUri emits a loading
 * state, then the decoded image or an empty state, then deletes the previously recorded file and
 * stores the new one. loadCachedFile decodes the recorded file again, and refreshFile deletes it
 * and clears the record. Decode failures become ImageSourceEmpty instead of exceptions.
 */
package app.filecache

import android.content.Context
import android.net.Uri
import app.filecache.ImageSource.ImageSourceEmpty
import app.filecache.ImageSource.ImageSourceLoaded
import app.filecache.ImageSource.ImageSourceLoading
import imagedecode.ImageDecoders
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import uritools.UriFileResolver

internal object FileCache {

    /**
     * Errors from exists or delete are swallowed, so a missing or undeletable file never stops the
     * caller.
     */
    private fun tryDeleteFile(file: File) {
        runCatching {
            if (file.exists()) {
                file.delete()
            }
        }
    }

    /**
     * Any exception, including one from opening the stream, yields ImageSourceEmpty; for example,
     * a 6 MiB file (6,291,456 bytes, above 5,242,880) goes through fromFile.
     */
    private suspend fun decodeFile(file: File) = withContext(Dispatchers.IO) {
        runCatching {
            // Files above 5 MiB are decoded from the file itself, smaller ones from a stream
            val imageRegionDecoder = if (file.length() > (5 * 1024 * 1024)) {
                ImageDecoders.fromFile(file)
            } else {
                ImageDecoders.fromStream(file.inputStream())
            }
            // A decoder Result that holds a failure also maps to the empty state.
            imageRegionDecoder.map(::ImageSourceLoaded).getOrDefault(ImageSourceEmpty)
        }.getOrDefault(ImageSourceEmpty)
    }

    suspend fun streamFromUri(
        context: Context,
        settings: WallpaperSettings,
        uri: Uri
    ) = withContext(Dispatchers.IO) {
        flow {
            emit(ImageSourceLoading)
            UriFileResolver.resolveFile(context, uri).let { file ->
                if (file != null) {
                    emit(decodeFile(file))
                } else {
                    emit(ImageSourceEmpty)
                }
                // This runs after the emit, so the old file is removed only once the collector has
                // taken the new result; an unresolved Uri still replaces the record with null.
                settings.getCachedFile()?.let {
                    tryDeleteFile(it)
                }
                settings.setCachedFile(file)
            }
        }
    }

    /**
     * Yields empty when no file is recorded or its decoding fails.
     */
    suspend fun loadCachedFile(settings: WallpaperSettings) = settings.getCachedFile()?.let {
        decodeFile(it)
    } ?: ImageSourceEmpty

    /**
     * The file is deleted on the IO dispatcher, and the record is cleared afterwards in the
     * caller's context.
     */
    suspend fun refreshFile(settings: WallpaperSettings) {
        val file = settings.getCachedFile()
        withContext(Dispatchers.IO) {
            file?.let {
                tryDeleteFile(it)
            }
        }
        settings.setCachedFile(null)
    }
}
