/*
 * Plays an animated GIF as a Drawable, decoding frames on a FrameExecutor shared by all instances.
 * A decode task fills pendingFrame and schedules this drawable's run for the frame's due time; run
 * calls advanceFrame, which promotes the pending bitmap to currentFrame, invalidates, and submits
 * the next decode while the drawable is visible, running and inside its loop limit. Frame bitmaps
 * circulate through a per-drawable BitmapPool. frameLock guards the current and pending frames,
 * and the FrameState monitor guards the loop and index values that newDrawable copies into clones.
 */
package gif.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import gif.decoder.GifDecoder;
import gif.descriptor.GifDescriptor;
import gif.executor.CancellableTask;
import gif.executor.FrameExecutor;
import gif.loop.LoopMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GifDrawable extends Drawable implements Animatable, Runnable
{
    /**
     * One executor shared by every GifDrawable instance.
     */
    private static final FrameExecutor executor = new FrameExecutor();

    public static final Companion companion = new Companion(null);
    private final FrameState state;
    private final BitmapPool bitmapPool;

    private final List listeners;
    /**
     * Decode buffer reused for every frame, sized to the decoder's pixel count in the constructor.
     */
    private final int[] pixels;
    /**
     * Bitmap shown by draw; it changes only when advanceFrame promotes a frame, and the replaced
     * bitmap goes back to the pool.
     */
    private Bitmap currentFrame;
    /**
     * Bitmap decoded by the background task and waiting for advanceFrame to promote it; null once
     * promoted or released.
     */
    private Bitmap pendingFrame;

    private final Paint paint;
    private final Matrix matrix;

    private AtomicBoolean running;
    /**
     * Target uptime of the next advance; each task adds a frame delay to it. It starts at 0, so
     * the first task's sum lies in the past and is clamped to now.
     */
    private AtomicLong nextFrameTime;
    /**
     * Index of pendingFrame, copied into FrameState when that frame is promoted.
     */
    private int frameIndex;
    private Future renderTask;
    private final Object frameLock;

    /**
     * Shared playback state. loopMode, loopCount and currentFrameIndex are read and written while
     * holding this object's monitor.
     */
    private static final class FrameState extends ConstantState
    {
        private final GifDescriptor descriptor;
        private final GifDecoder decoder;
        private int currentFrameIndex;
        private LoopMode loopMode;
        private int loopCount;

        public final GifDecoder getDecoder()
        {
            return this.decoder;
        }

        public final LoopMode getLoopMode()
        {
            return this.loopMode;
        }

        public final int getLoopCount() {
            return this.loopCount;
        }

        public final void setCurrentFrameIndex(int currentFrameIndex)
        {
            this.currentFrameIndex = currentFrameIndex;
        }

        public final void setLoopMode(LoopMode loopMode)
        {
            this.loopMode = loopMode;
        }

        public final void setLoopCount(int loopCount)
        {
            this.loopCount = loopCount;
        }

        public int getChangingConfigurations()
        {
            return 0;
        }

        /**
         * The clone gets its own decoder over a copied descriptor, and the loop values and frame
         * index are copied under this monitor so they are read as one set. Its constructor still
         * decodes frame 0, which the clone shows until its first advance.
         */
        public Drawable newDrawable()
        {
            GifDrawable drawable = new GifDrawable(this.descriptor.copy());
            synchronized(this)
            {
                drawable.getState(drawable).loopMode = this.loopMode;
                drawable.getState(drawable).loopCount = this.loopCount;
                drawable.getState(drawable).currentFrameIndex = this.currentFrameIndex;
            }

            return drawable;
        }

        public int getCurrentFrameIndex()
        {
            return currentFrameIndex;
        }

        public FrameState(GifDescriptor descriptor)
        {
            super();
            Intrinsics.checkNotNullParameter(descriptor, "gifDescriptor");
            this.descriptor = descriptor;
            this.decoder = new GifDecoder(descriptor);
        }
    }

    /**
     * Returns null when the readFrame result is a failure; callers then skip that index. A pixel
     * value of 0 is fully transparent, which forces ARGB_8888. Otherwise RGB_565 is used and
     * halves the memory: a 100x100 frame takes 20,000 bytes instead of 40,000.
     */
    private final Bitmap decodeFrame(int index)
    {
        Bitmap frame;

        if(this.state.getDecoder().readFrame(index, this.pixels) instanceof Result.Failure)
        {
            frame = null;
        }
        else
        {
            boolean hasAlpha = false;

            for(int pixel : this.pixels)
            {
                if(pixel == 0)
                {
                    hasAlpha = true;
                    break;
                }
            }

            Bitmap bitmap;
            Bitmap.Config config;
            int frameWidth = this.getFrameWidth();
            int frameHeight = this.getFrameHeight();

            if(hasAlpha)
            {
                config = Bitmap.Config.ARGB_8888;
            }
            else
            {
                config = Bitmap.Config.RGB_565;
            }

            bitmap = this.bitmapPool.getBitmap(frameWidth, frameHeight, config);
            // The stride is the frame width, so the buffer holds rows back to back; every pixel is
            // written, which covers whatever a pooled bitmap held before.
            bitmap.setPixels(this.pixels, 0, this.getFrameWidth(), 0, 0, this.getFrameWidth(), this.getFrameHeight());
            frame = bitmap;
        }

        return frame;
    }

    private final int getFrameHeight()
    {
        return this.state.getDecoder().getInfo().getHeight();
    }

    private final int getFrameWidth()
    {
        return this.state.getDecoder().getInfo().getWidth();
    }

    /**
     * Runs on each scheduled tick and when playback starts or the drawable becomes visible. With
     * unschedule true, a run already queued through scheduleSelf is dropped first, so this call
     * does not add a second tick.
     */
    private final void advanceFrame(boolean unschedule)
    {
        if(unschedule)
        {
            unscheduleSelf(this);
        }

        synchronized(this.frameLock)
        {
            Bitmap bitmap = this.pendingFrame;

            // A null pendingFrame means no decode finished since the last promotion; the current
            // frame stays and only the scheduling below goes on.
            if(bitmap != null)
            {
                this.setCurrentFrame(bitmap);
                this.paint.setDither(bitmap.getConfig() == Bitmap.Config.RGB_565);
                synchronized(this.state)
                {
                    this.state.setCurrentFrameIndex(this.frameIndex);

                    // Showing frame 0 starts a new pass. The frame 0 decoded in the constructor
                    // never comes through here, so the first pass runs at count 0.
                    if(this.frameIndex == 0)
                    {
                        this.state.setLoopCount(this.state.getLoopCount() + 1);
                    }
                }
            }

            this.pendingFrame = null;
        }

        this.invalidateSelf();

        // When the decoder reports its current frame as the last one, the count is tested one
        // higher, as if the wrap had already happened. With Limited count 2 and loopCount 1, the
        // last frame tests 2 < 2 and playback stops there instead of starting a third pass.
        if(this.shouldDecodeNext(this.state.getDecoder().getCurrentFrameIndex() == this.state.getDecoder().getFrameCount() - 1 ? this.state.getLoopCount() + 1 : this.state.getLoopCount()))
        {
            this.renderTask = executor.submit(this.createFrameTask());
        }
        else
        {
            // No decode will follow, so pooled bitmaps are recycled; currentFrame is not in the
            // pool and stays drawable.
            this.bitmapPool.clear();
        }
    }

    /**
     * The dispatch is posted through scheduleSelf at the current uptime, so it runs as a later
     * callback rather than inside stop; nothing is posted when there are no listeners.
     */
    private final void scheduleStopCallbacks()
    {
        if(!this.listeners.isEmpty())
        {
            this.scheduleSelf(() ->
            {
                  dispatchStopCallbacks(this);
            }, SystemClock.uptimeMillis());
        }
    }

    private static final void dispatchStopCallbacks(GifDrawable drawable)
    {
        Intrinsics.checkNotNullParameter(drawable, "this$0");
        Iterator it = drawable.listeners.iterator();

        if(it.hasNext())
        {
            androidx.activity.result.d_2.a(it.next());
            throw new NullPointerException();
        }
    }

    /**
     * Same posting as scheduleStopCallbacks, done for start.
     */
    private final void scheduleStartCallbacks()
    {
        if(!this.listeners.isEmpty())
        {
            this.scheduleSelf(() ->
            {
                  dispatchStartCallbacks(this);
            }, SystemClock.uptimeMillis());
        }
    }

    private static final void dispatchStartCallbacks(GifDrawable drawable)
    {
        Intrinsics.checkNotNullParameter(drawable, "this$0");
        Iterator it = drawable.listeners.iterator();

        if(it.hasNext())
        {
            androidx.activity.result.d_2.a(it.next());
            throw new NullPointerException();
        }
    }

    /**
     * Each task decodes the frame after the one last reached, leaves it in pendingFrame and
     * schedules run for its due time.
     */
    private final CancellableTask createFrameTask()
    {
        return new CancellableTask()
        {
            public void renderNextFrame()
            {
                // The wait is the delay of the frame already reached, not of the one being
                // decoded.
                long delay = getState(GifDrawable.this).getDecoder().getFrameDelay(getState(GifDrawable.this).getCurrentFrameIndex());

                if(delay == 0L)
                {
                    delay = 32L;
                }

                FrameState state = getState(GifDrawable.this);
                int currentFrameIndex;
                synchronized(state)
                {
                    // The index wraps to 0 after the last frame: with 3 frames, index 2 gives (2 +
                    // 1) % 3 = 0.
                    currentFrameIndex = (getState(GifDrawable.this).getCurrentFrameIndex() + 1) % getState(GifDrawable.this).getDecoder().getFrameCount();
                }

                Bitmap frame = getFrame(GifDrawable.this, currentFrameIndex);

                // A frame that failed to decode is skipped: its index counts as reached, so the
                // next task decodes the frame after it, and the next run is still scheduled.
                if(frame == null)
                {
                    synchronized(state)
                    {
                        state.setCurrentFrameIndex(currentFrameIndex);
                    }
                }
                else
                {
                    // Lets the bitmap build its drawing caches here, off the drawing path.
                    frame.prepareToDraw();
                }
                Object frameLock = getFrameLock(GifDrawable.this);
                synchronized(frameLock)
                {
                    Bitmap pendingFrame = getPendingFrame(GifDrawable.this);

                    // A pending frame that was never promoted is about to be overwritten, so it
                    // goes back to the pool first.
                    if(pendingFrame != null)
                    {
                        getBitmapPool(GifDrawable.this).release(pendingFrame);
                    }

                    setPendingFrame(GifDrawable.this, frame);
                    setFrameIndex(GifDrawable.this, currentFrameIndex);
                }

                // The target grows from the previous target rather than from now, so delays do not
                // drift, but it is never in the past: target 1000 with delay 100 at uptime 1250
                // gives 1250.
                long nextTime = getNextFrameTime(GifDrawable.this).get() + delay;

                if(nextTime < SystemClock.uptimeMillis())
                {
                    nextTime = SystemClock.uptimeMillis();
                }

                getNextFrameTime(GifDrawable.this).set(nextTime);
                // A cancelled task leaves its decoded frame pending but schedules no further
                // advance.
                if(isCancelled())
                {
                    return;
                }

                GifDrawable.this.scheduleSelf(GifDrawable.this, nextTime);
            }

            @Override
            public Object call()
            {
                renderNextFrame();
                return Unit.INSTANCE;
            }
        };
    }

    /**
     * Stops playback work while keeping currentFrame on screen; cancel(false) does not interrupt a
     * decode that is already in progress.
     */
    private final void releaseFrames()
    {
        Future future = this.renderTask;

        if(future != null)
        {
            future.cancel(false);
        }

        this.renderTask = null;
        unscheduleSelf(this);

        synchronized(this.frameLock)
        {
            this.bitmapPool.release(this.pendingFrame);
            this.pendingFrame = null;
        }
    }

    private final void setCurrentFrame(Bitmap bitmap)
    {
        this.bitmapPool.release(this.currentFrame);
        this.currentFrame = bitmap;
    }

    /**
     * index is the loop count to test against a Limited mode. Decoding goes on only while visible,
     * running and animated; Disabled never goes on, Infinite always does, and any other LoopMode
     * subtype throws NoWhenBranchMatchedException.
     */
    private final boolean shouldDecodeNext(int index)
    {
        boolean decodeNext = false;

        if(this.isVisible() && this.isRunning())
        {
            boolean cannotAnimate;
            synchronized(this.state)
            {
                cannotAnimate = !this.state.getDecoder().isAnimated();
            }

            if(cannotAnimate)
            {
                return false;
            }

            LoopMode loopMode = this.getLoopMode();
            boolean shouldDecode;

            if(!(loopMode instanceof LoopMode.Disabled))
            {
                if(loopMode instanceof LoopMode.Limited)
                {
                    synchronized(this.state)
                    {
                        shouldDecode = index < ((LoopMode.Limited)loopMode).getCount();
                    }
                }
                else if(loopMode instanceof LoopMode.Infinite)
                {
                    shouldDecode = true;
                }
                else {
                    throw new NoWhenBranchMatchedException();
                }

                decodeNext = shouldDecode;
            }
        }

        return decodeNext;
    }

    /**
     * The matrix from setBounds maps frame pixels onto the bounds. Drawing under frameLock keeps
     * advanceFrame from swapping currentFrame into the pool, where a later decode could overwrite
     * it, while it is being drawn.
     */
    public void draw(Canvas canvas)
    {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        int saveCount = canvas.save();
        canvas.concat(this.matrix);
        synchronized(this.frameLock)
        {
            Bitmap currentFrame = this.currentFrame;

            if(currentFrame != null)
            {
                canvas.drawBitmap(currentFrame, 0.0f, 0.0f, this.paint);
            }
        }

        canvas.restoreToCount(saveCount);
    }

    public ConstantState getConstantState()
    {
        return this.state;
    }

    /**
     * A pixel aspect ratio below 1 stretches the height: a 100-pixel-high frame at ratio 0.5
     * reports 200, truncated to int.
     */
    public int getIntrinsicHeight()
    {
        int frameHeight = this.getFrameHeight();
        int i = frameHeight;
        double aspectRatio = this.state.getDecoder().getPixelAspectRatio();
        double d2 = (double)i;
        boolean isEquivalent;
        isEquivalent = aspectRatio >= 1.0;

        double d;
        if(!isEquivalent)
        {
            d = d2 / this.state.getDecoder().getPixelAspectRatio();
        }
        else
        {
            d = d2;
        }
        return (int)d;

    }

    /**
     * A ratio of 1 or more stretches the width: 100 pixels at ratio 2 report 200, while the height
     * keeps its frame value.
     */
    public int getIntrinsicWidth()
    {
        int frameWidth = this.getFrameWidth();
        int i = frameWidth;
        double aspectRatio = this.state.getDecoder().getPixelAspectRatio();
        double d2 = (double)i;
        boolean isEquivalent;
        isEquivalent = aspectRatio >= 1.0;

        double d;
        if(isEquivalent)
        {
            d = d2 * this.state.getDecoder().getPixelAspectRatio();
        }
        else
        {
            d = d2;
        }
        return (int)d;

    }

    /**
     * Frames may be decoded with transparent pixels, so the drawable is always reported as
     * translucent.
     */
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    public boolean isRunning()
    {
        return this.running.get();
    }

    /**
     * A mode set through setLoopMode takes priority over the decoder's own loop mode.
     */
    public final LoopMode getLoopMode()
    {
        LoopMode loopMode;
        synchronized(this.state)
        {
            loopMode = this.state.getLoopMode();

            if(loopMode == null)
            {
                loopMode = this.state.getDecoder().getLoopMode();
            }
        }

        return loopMode;
    }

    /**
     * The decode task queues this through scheduleSelf, so no unschedule is needed: this call is
     * that queued callback.
     */
    public void run()
    {
        this.advanceFrame(false);
    }

    public void setAlpha(int alpha)
    {
        this.paint.setAlpha(alpha);
    }

    /**
     * FILL scales each axis on its own, so the aspect ratio is not kept: a 100x50 frame in 200x200
     * bounds scales x by 2 and y by 4.
     */
    public void setBounds(int left, int top, int right, int bottom)
    {
        super.setBounds(left, top, right, bottom);
        Matrix matrix = this.matrix;
        RectF source = new RectF(0.0f, 0.0f, (float)this.getFrameWidth(), (float)this.getFrameHeight());
        RectF rectF = new RectF((float)left, (float)top, (float)right, (float)bottom);
        Matrix.ScaleToFit fit = Matrix.ScaleToFit.FILL;
        matrix.setRectToRect(source, rectF, fit);

    }

    public void setColorFilter(ColorFilter colorFilter)
    {
        this.paint.setColorFilter(colorFilter);
    }

    /**
     * super returns true only when visibility actually changed, so a repeated value does nothing
     * here. Becoming visible resumes decoding; becoming hidden releases the pending frame and
     * scheduled work.
     */
    public boolean setVisible(boolean visible, boolean restart)
    {
        boolean result = super.setVisible(visible, restart);

        if(result)
        {
            if(visible)
            {
                this.advanceFrame(true);
            }
            else
            {
                this.releaseFrames();
            }
        }

        return result;
    }

    /**
     * running is set before advanceFrame because shouldDecodeNext checks isRunning; set any later,
     * the first advance would submit no decode.
     */
    public void start()
    {
        if(this.isRunning())
        {
            return;
        }

        this.running.set(true);
        this.advanceFrame(true);
        this.scheduleStartCallbacks();
    }

    /**
     * running is cleared first, so an advance that still runs submits no more decodes.
     */
    public void stop()
    {
        if(!this.running.get())
        {
            return;
        }

        this.running.set(false);
        this.releaseFrames();
        this.scheduleStopCallbacks();
    }

    /**
     * Resetting loopCount makes a Limited count apply from this call on, not from the start of
     * playback.
     */
    public final void setLoopMode(LoopMode value)
    {
        Intrinsics.checkNotNullParameter(value, "value");
        synchronized(this.state)
        {
            this.state.setLoopMode(value);
            this.state.setLoopCount(0);
        }
    }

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
     * Static accessors the anonymous decode task uses to reach private state.
     */
    public static final BitmapPool getBitmapPool(GifDrawable $this)
    {
        return $this.bitmapPool;
    }

    public static final Object getFrameLock(GifDrawable $this)
    {
        return $this.frameLock;
    }

    public static final Bitmap getFrame(GifDrawable $this, int index)
    {
        return $this.decodeFrame(index);
    }

    public static final AtomicLong getNextFrameTime(GifDrawable $this)
    {
        return $this.nextFrameTime;
    }

    public static final Bitmap getPendingFrame(GifDrawable $this)
    {
        return $this.pendingFrame;
    }

    public static final FrameState getState(GifDrawable $this)
    {
        return $this.state;
    }

    public static final void setPendingFrame(GifDrawable $this, Bitmap bitmap)
    {
        $this.pendingFrame = bitmap;
    }

    public static final void setFrameIndex(GifDrawable $this, int i)
    {
        $this.frameIndex = i;
    }

    /**
     * The state and decoder come first because pixels, decodeFrame and setBounds all read decoder
     * info. Dither is computed while currentFrame is still null, so it starts off and is then set
     * for each frame in advanceFrame. Frame 0 is decoded synchronously; a failed decode leaves
     * currentFrame null, and draw shows nothing until a frame is promoted.
     */
    public GifDrawable(GifDescriptor gifDescriptor)
    {
        super();
        Intrinsics.checkNotNullParameter(gifDescriptor, "gifDescriptor");
        this.state = new FrameState(gifDescriptor);
        this.bitmapPool = new BitmapPool();
        this.listeners = new ArrayList();
        this.pixels = new int[this.state.getDecoder().getInfo().getPixelCount()];
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        Bitmap bitmap = this.currentFrame;
        paint.setDither((bitmap != null ? bitmap.getConfig() : null) == Bitmap.Config.RGB_565);

        this.paint = paint;
        this.matrix = new Matrix();
        this.running = new AtomicBoolean(false);
        this.nextFrameTime = new AtomicLong(0L);
        this.currentFrame = this.decodeFrame(0);
        this.frameLock = new Object();
        this.setBounds(0, 0, this.getIntrinsicWidth(), this.getIntrinsicHeight());
    }
}
