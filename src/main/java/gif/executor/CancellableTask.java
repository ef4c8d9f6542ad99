/*
 * Lets a running task ask whether its own Future has been cancelled, so that a long job can stop
 * early.
 */
package gif.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * A task for FrameExecutor that can tell whether the Future it was submitted under was cancelled.
 */
public abstract class CancellableTask implements Callable<Object>
{
    /**
     * Volatile because FrameExecutor sets it on the submitting thread, while the task reads it on
     * the executor's thread.
     */
    private volatile Future<?> future;

    final void setFuture(Future<?> future)
    {
        this.future = future;
    }

    public final boolean isCancelled()
    {
        Future<?> future = this.future;
        // A task that was never submitted has no future and reports that it is not cancelled.
        return future != null && future.isCancelled();
    }
}
