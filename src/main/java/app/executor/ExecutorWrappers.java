/*
 * Wraps the given executor in a new ExecutorWrapper on every call.
 */
package app.executor;

import java.util.concurrent.Executor;

public abstract class ExecutorWrappers {
    public static Executor wrap(final Executor executor) {
      return new ExecutorWrapper(executor);
    }
}
