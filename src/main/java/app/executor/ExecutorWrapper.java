package app.executor;

import java.util.concurrent.Executor;

/**
 * Hands tasks to the wrapped executor while hiding its type and other methods from callers.
 */
final class ExecutorWrapper implements Executor {
    private final Executor executor;

    ExecutorWrapper(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
