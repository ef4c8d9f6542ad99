/*
 * Keeps released bitmaps in buckets keyed by allocation size and hands them back for new requests,
 * so repeated frame decoding reuses memory instead of allocating. getBitmap works out the bytes a
 * request needs, takes the nearest suitable pooled bitmap and reconfigures it, or creates a new
 * one; release files a bitmap under its allocation size. The bucket map is touched only under the
 * BitmapPool monitor, and clear recycles every pooled bitmap.
 */
package gif.drawable;

import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * An object pool of bitmaps.
 */
public final class BitmapPool
{
    /**
     * Maps byte size to a stack of bitmaps; the TreeMap ordering is what lets get find the nearest
     * larger size. It has no locking of its own and relies on BitmapPool to lock around each call.
     */
    private static final class SizeBucketMap
    {
        public static final Companion companion = new Companion(null);
        private final TreeMap<Integer, List<Bitmap>> buckets = new TreeMap();
        private int putCount;

        public static final class Companion
        {
            private Companion()
            {
            }

            public Companion(DefaultConstructorMarker marker)
            {
                this();
            }
        }

        /**
         * Buckets emptied by get stay in the map until this runs; removing through the iterator is
         * what allows deleting while walking the entries.
         */
        private final void removeEmptyBuckets()
        {
            Iterator it = this.buckets.entrySet().iterator();

            while(it.hasNext())
            {
                Object object = it.next();
                Intrinsics.checkNotNullExpressionValue(object, "entries.next()");
                List list = (List)((Map.Entry)object).getValue();

                if(list.isEmpty())
                {
                    it.remove();
                }
            }
        }

        /**
         * Every pooled bitmap is recycled before the buckets are dropped, so none of them can be
         * drawn afterwards.
         */
        public final void clear()
        {
            Iterator it = this.buckets.values().iterator();

            while(it.hasNext())
            {
                Iterator it2 = ((Iterable)it.next()).iterator();

                while(it2.hasNext())
                {
                    Bitmap bitmap = (Bitmap)it2.next();
                    bitmap.recycle();
                }
            }

            this.buckets.clear();
        }

        public final Bitmap get(int byteSize)
        {
            Bitmap bitmap;
            // Takes the smallest bucket at least as large as the request, but only if it is below
            // four times the request. For a 40,000-byte request a 120,000 bucket is used, while a
            // 160,000 bucket is rejected and the exact size is looked up instead, which finds
            // nothing because the ceiling was larger.
            Integer key = this.buckets.ceilingKey(byteSize);

            if(key != null)
            {
                if(key >= byteSize * 4)
                {
                    key = null;
                }

                if(key != null)
                {
                    byteSize = key.intValue();
                }
            }

            // Only this one bucket is consulted; if it is absent or empty the result is null even
            // when a larger bucket holds bitmaps.
            List<Bitmap> list = this.buckets.get(byteSize);

            if(list == null)
            {
                bitmap = null;
            }
            else if(list.isEmpty())
            {
                bitmap = null;
            }
            else
            {
                bitmap = CollectionsKt.removeLast(list);
            }

            return bitmap;
        }

        /**
         * Duplicates are not checked: the same bitmap put twice sits in its bucket twice.
         */
        public final void put(int byteSize, Bitmap bitmap)
        {
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            List<Bitmap> arrayList = this.buckets.get(byteSize);

            if(arrayList == null)
            {
                arrayList = new ArrayList();
                this.buckets.put(byteSize, arrayList);
            }

            arrayList.add(bitmap);
            this.putCount = this.putCount + 1;

            // Pruning runs on every 101st put, when the counter passes 100, and the count starts
            // again from zero.
            if(this.putCount > 100)
            {
                this.putCount = 0;
                this.removeEmptyBuckets();
            }
        }

        public SizeBucketMap()
        {
        }
    }

    private final SizeBucketMap pool = new BitmapPool.SizeBucketMap();

    /**
     * Two bytes per pixel for RGB_565 and four for ARGB_8888, so a 100x100 ARGB_8888 request needs
     * 40,000 bytes; any other config throws before the pool is touched.
     */
    private final int getByteSize(int width, int height, Bitmap.Config config)
    {
        int bytes;
        int pixelCount = width * height;

        switch(config)
        {
            case RGB_565:
                bytes = 2;
                break;

            case ARGB_8888:
                bytes = 4;
                break;

            default:
                throw new UnsupportedOperationException("Only ARGB_8888 and RGB_565 are supported");
        }

        return pixelCount * bytes;
    }

    private final Bitmap createBitmap(int width, int height, Bitmap.Config config)
    {
        Bitmap createBitmap = Bitmap.createBitmap(width, height, config);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(width, height, config)");
        return createBitmap;
    }

    private final Bitmap takeFromPool(int byteSize)
    {
        return pool.get(byteSize);
    }

    public final synchronized void clear()
    {
        pool.clear();
    }

    /**
     * The byte size is computed outside the lock; only the lookup and reconfigure run under it. A
     * pooled bitmap comes back only if its bucket holds at least byteSize bytes, which reconfigure
     * needs to fit the new dimensions.
     */
    public final Bitmap getBitmap(int width, int height, Bitmap.Config config)
    {
        Intrinsics.checkNotNullParameter(config, "config");
        int byteSize = getByteSize(width, height, config);
        Bitmap bitmap;
        synchronized(this)
        {
            bitmap = takeFromPool(byteSize);

            if(bitmap != null)
            {
                bitmap.reconfigure(width, height, config);
            }
            else
            {
                bitmap = createBitmap(width, height, config);
            }
        }

        return bitmap;
    }

    /**
     * Null and already recycled bitmaps are ignored. The key is getAllocationByteCount, which
     * keeps the allocation size after reconfigure, so a shrunk bitmap still returns to its
     * full-size bucket.
     */
    public final void release(Bitmap bitmap)
    {
        if(bitmap == null || bitmap.isRecycled())
        {
            return;
        }

        // Hardware bitmaps are immutable and cannot be reconfigured for reuse, so they are
        // recycled instead of pooled.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.getConfig() == Bitmap.Config.HARDWARE)
        {
            bitmap.recycle();
        }
        else
        {
            synchronized(this)
            {
                pool.put(bitmap.getAllocationByteCount(), bitmap);
            }
        }
    }

    @Override
    protected final void finalize()
    {
        clear();
    }
}
