/*
 * Wraps the gifdecoder library's StandardGifDecoder for one GIF. The constructor parses the
 * header, rejects a GIF with a bad status or no frames, and reads the pixel aspect ratio. The
 * getters report size, frame count, delays and looping. readFrame is the only path to pixels: the
 * library decoder keeps a current frame position, which readFrame rewinds or steps forward.
 * readFrame and getCurrentFrameIndex lock on this, so that position is moved by one thread at a
 * time.
 */
package gif.decoder;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import gif.descriptor.GifDescriptor;
import gif.loop.LoopMode;

import java.nio.ByteBuffer;

import kotlin.ResultKt;
import kotlin.Unit;

/**
 * Decodes the frames of one GIF, handing the work on to the gifdecoder library. Frames are
 * composed in order, so reading an earlier frame starts again from the first.
 */
public final class GifDecoder
{
    /**
     * Holds no state, so one static instance serves every decoder. Bitmaps are created fresh and
     * recycled when released. Arrays are allocated on each request and, when released, simply left
     * for the garbage collector.
     */
    private static final StandardGifDecoder.BitmapProvider bitmaps = new StandardGifDecoder.BitmapProvider()
    {
        public Bitmap obtain(int width, int height, Bitmap.Config config)
        {
            return Bitmap.createBitmap(width, height, config);
        }

        public void release(Bitmap bitmap)
        {
            bitmap.recycle();
        }

        public byte[] obtainByteArray(int size)
        {
            return new byte[size];
        }

        public void release(byte[] bytes)
        {
        }

        public int[] obtainIntArray(int size)
        {
            return new int[size];
        }

        public void release(int[] array)
        {
        }
    };

    private final StandardGifDecoder decoder;
    private final Info info;
    private final double pixelAspectRatio;

    public GifDecoder(GifDescriptor descriptor)
    {
        ByteBuffer data = descriptor.getData();
        // The same buffer goes to both the parser and the decoder. Only the absolute read at index
        // 12 below touches it here, and that read does not move its position.
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();

        // Zero frames is rejected as well, so every decoder that is built has at least one frame
        // to show.
        if(header.getStatus() != StandardGifDecoder.STATUS_OK || header.getNumFrames() == 0)
        {
            throw new IllegalArgumentException("Not a decodable GIF");
        }

        // Released bitmaps are recycled by the provider, so a frame handed out by the decoder must
        // not be used after it is released.
        this.decoder = new StandardGifDecoder(bitmaps, header, data);
        this.info = new Info(header.getWidth(), header.getHeight());
        // Byte 12 is the logical screen's pixel aspect ratio; 0 means square pixels.
        int aspect = data.get(12) & 0xff;
        // & 0xff reads the byte as 0 to 255. A value of 49 gives (49 + 15) / 64 = 1.0, 17 gives
        // 0.5, and 255 gives 270 / 64, about 4.22.
        this.pixelAspectRatio = aspect == 0 ? 1.0 : (aspect + 15) / 64.0;
    }

    public Info getInfo()
    {
        return info;
    }

    public int getFrameCount()
    {
        return decoder.getFrameCount();
    }

    public boolean isAnimated()
    {
        // True only for two or more frames, since the constructor guarantees at least one.
        return getFrameCount() > 1;
    }

    /**
     * The delay of a frame in milliseconds.
     */
    public int getFrameDelay(int index)
    {
        // The index is passed to the library unchecked.
        return decoder.getDelay(index);
    }

    public double getPixelAspectRatio()
    {
        return pixelAspectRatio;
    }

    public LoopMode getLoopMode()
    {
        // Three cases: no Netscape extension plays once, the library's forever value loops without
        // end, and any other count becomes Limited with that count. Disabled is never returned
        // here.
        int count = decoder.getNetscapeLoopCount();

        if(count == GifHeader.NETSCAPE_LOOP_COUNT_DOES_NOT_EXIST)
        {
            return new LoopMode.Limited(1);
        }

        return count == GifHeader.NETSCAPE_LOOP_COUNT_FOREVER ? LoopMode.Infinite.INSTANCE : new LoopMode.Limited(count);
    }

    /**
     * It shares readFrame's lock, so it never sees the position partway through a readFrame.
     */
    public synchronized int getCurrentFrameIndex()
    {
        return decoder.getCurrentFrameIndex();
    }

    /**
     * Composes frame index into pixels, one int per pixel with transparent ones 0. Returns the
     * unit value, or a failure when the frame can't be decoded.
     */
    public synchronized Object readFrame(int index, int[] pixels)
    {
        try
        {
            // Indexes out of range, like the exceptions below, end up in the catch and come back
            // as a failure value rather than being thrown.
            if(index < 0 || index >= getFrameCount())
            {
                throw new IndexOutOfBoundsException("No frame " + index);
            }

            // The decoder only moves forward, so any frame at or before the current one starts
            // again from the first. For example, with current 3 and index 1, the decoder resets
            // and then decodes frames 0 and 1.
            if(index <= decoder.getCurrentFrameIndex())
            {
                decoder.resetFrameIndex();
            }

            Bitmap frame = null;

            // Every frame up to index is decoded in turn, because each one is drawn over the
            // frames before it. With current 1 and index 4, frames 2, 3 and 4 are decoded and only
            // frame 4's bitmap is kept.
            while(decoder.getCurrentFrameIndex() < index)
            {
                // Earlier bitmaps are recycled as soon as the next one replaces them, so at most
                // one is held.
                if(frame != null)
                {
                    frame.recycle();
                }

                decoder.advance();
                frame = decoder.getNextFrame();
            }

            // Null here means the last decode produced no bitmap.
            if(frame == null)
            {
                throw new IllegalStateException("Frame " + index + " did not decode");
            }

            // The stride is the GIF's width. pixels must hold at least Info.getPixelCount() ints;
            // a smaller array makes getPixels throw, which the catch turns into a failure.
            frame.getPixels(pixels, 0, info.getWidth(), 0, 0, info.getWidth(), info.getHeight());
            // The pixels have been copied out, so the bitmap is freed at once.
            frame.recycle();
            // Success is the plain Unit value, the same form a Kotlin Result holds on success.
            return Unit.INSTANCE;
        }
        catch(RuntimeException e)
        {
            // The exception is wrapped as a Kotlin Result failure, so the caller can read the
            // return value as Result<Unit>.
            return ResultKt.createFailure(e);
        }
    }

    /**
     * The logical screen size from the header; frames are copied out at this size.
     */
    public static final class Info
    {
        private final int width;
        private final int height;

        Info(int width, int height)
        {
            this.width = width;
            this.height = height;
        }

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }

        /**
         * For a 4 by 3 GIF this gives 12, the length of pixel array that readFrame needs.
         */
        public int getPixelCount()
        {
            return width * height;
        }
    }
}
