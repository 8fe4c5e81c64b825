package com.calvitra.connector.sharepoint.helper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs tasks on a thread pool and waits until all of them are done.
 */
public class ParallelTaskProcessor {

    /**
     * Runs the tasks, waits for them all, shuts the pool down and returns their futures.
     */
    public List<Future<Void>> processTasksAndWait(List<Callable<Void>> tasks) {
        // Uses one thread per task, up to the processor count, and never fewer than one. A fixed
        // pool of zero threads would throw for an empty task list.
        int threads = Math.max(1, Math.min(tasks.size(), Runtime.getRuntime().availableProcessors()));
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        try {
            return executor.invokeAll(tasks);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and returns an empty list, not the
            // partial futures.
            Thread.currentThread().interrupt();
            return List.of();
        } finally {
            executor.shutdown();
        }
    }
}
