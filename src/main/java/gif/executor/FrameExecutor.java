/*
 * Wraps each submitted task in a FutureTask on one background thread, so frame decodes run one at
 * a time, in submission order.
 */
package gif.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs frame decodes one after another on a single background thread.
 */
public final class FrameExecutor
{
    /**
     * The daemon thread does not keep the process from exiting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->
    {
        Thread thread = new Thread(runnable, "gif-frames");
        thread.setDaemon(true);
        return thread;
    });

    public Future<Object> submit(CancellableTask task)
    {
        FutureTask<Object> future = new FutureTask<>(task);
        // The future is given to the task before the task is queued, so it is already set when
        // call runs.
        task.setFuture(future);
        executor.execute(future);
        return future;
    }
}
