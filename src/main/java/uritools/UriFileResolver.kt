/*
 * Copies content from a uri into the app's private files folder.
 */
package uritools

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID

object UriFileResolver {
    /**
     * Copies what the uri holds into a new file in the app's files folder. Returns null, and
     * leaves no file behind, when the uri can't be read.
     */
    fun resolveFile(context: Context, uri: Uri): File? {
        // A random UUID in the name gives every import its own file, so a new import never
        // overwrites an earlier copy.
        val file = File(context.filesDir, "wallpaper-${UUID.randomUUID()}")
        return runCatching {
            // openInputStream can return null; the !! turns that into an exception, which
            // runCatching catches like a failed read.
            context.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file
        }.onFailure { file.delete() }.getOrNull()
    }
}
