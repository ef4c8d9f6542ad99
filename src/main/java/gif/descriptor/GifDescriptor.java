/*
 * Supplies a GIF's bytes as a read-only ByteBuffer, either from an array or by mapping a file.
 * Each getData call makes a new buffer, so each decoder has a read position of its own over the
 * same bytes.
 */
package gif.descriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Where a GIF's bytes come from: an array in memory, or a file that is mapped when read.
 */
public final class GifDescriptor
{
    private final byte[] bytes;
    private final File file;

    public GifDescriptor(byte[] bytes)
    {
        this.bytes = bytes;
        this.file = null;
    }

    public GifDescriptor(File file)
    {
        this.bytes = null;
        this.file = file;
    }

    /**
     * A read-only buffer over the whole GIF.
     */
    public ByteBuffer getData()
    {
        // Exactly one of bytes and file is non-null, depending on the constructor used.
        if(bytes != null)
        {
            // Wraps the array itself, so no bytes are copied. The read-only view keeps holders of
            // the buffer from writing to the array.
            return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
        }

        // The file is opened and closed on every call. A mapped buffer stays valid after its
        // channel is closed, so the closing does not affect the returned buffer.
        try(RandomAccessFile input = new RandomAccessFile(file, "r"))
        {
            return input.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, input.length());
        }
        catch(IOException e)
        {
            // The unchecked exception lets getData keep a signature without IOException; the file
            // and its cause go with it.
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /**
     * Another descriptor of the same GIF, for a decoder of its own.
     */
    public GifDescriptor copy()
    {
        // Copies only the reference to the array or file, never the GIF's bytes.
        return bytes != null ? new GifDescriptor(bytes) : new GifDescriptor(file);
    }
}
