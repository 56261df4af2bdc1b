/*
 * Checks that wrap hands each task to the wrapped executor rather than running it, so the task
 * runs only when the queued runnable runs, and that each wrap call returns a new wrapper.
 */
package app.executor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class ExecutorWrappersTest {
    @Test
    public void wrapperRunsTasksOnTheWrappedExecutor() {
        List<Runnable> queued = new ArrayList<>();
        Executor wrapped = ExecutorWrappers.wrap(queued::add);
        int[] runs = {0};

        wrapped.execute(() -> runs[0]++);

        assertEquals(0, runs[0]);
        queued.get(0).run();
        assertEquals(1, runs[0]);
        assertNotSame(wrapped, ExecutorWrappers.wrap(queued::add));
    }
}
