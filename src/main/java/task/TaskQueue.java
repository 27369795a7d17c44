package task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the submitted state tasks one at a time, in submission order, on one background thread
 * that all queues share
 */
public class TaskQueue {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "state-tasks");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Submits a task
     *
     * @param task The task
     */
    public void submit(AsyncStateTask task) {
        executor.execute(task);
    }
}
