package app.executor;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared executor of deferred jobs. A job waiting to be handed over stands in pendingTasks;
 * TaskRunnable's default kind drops it from there and executes it here.
 */
public final class TaskExecutor {
    public static final HashMap<Runnable, Object> pendingTasks = new HashMap<>();
    public static final ExecutorService executor = Executors.newCachedThreadPool();
}
