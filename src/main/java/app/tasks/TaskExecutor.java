package app.tasks;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the collector's background tasks one at a time, in the order they were queued, on a daemon
 * thread.
 */
public class TaskExecutor extends ThreadPoolExecutor {

    public TaskExecutor() {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "SASCollector Task Thread");
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
