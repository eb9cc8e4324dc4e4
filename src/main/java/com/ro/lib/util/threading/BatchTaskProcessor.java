package com.ro.lib.util.threading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs batches of tasks on one shared pool and hands back their results in task order. A task
 * that finds every thread busy and the queue full runs in the calling thread.
 */
public class BatchTaskProcessor<T> {

    private final ThreadPoolExecutor executor;

    public BatchTaskProcessor(int corePoolSize, int maxPoolSize, long keepAliveMillis, int queueCapacity) {
        // Beyond the core threads, tasks queue first. Extra threads up to maxPoolSize start only
        // when the queue is full.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveMillis, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(queueCapacity), runnable -> {
                    Thread thread = new Thread(runnable, "batch-task");
                    // Daemon threads do not keep the JVM alive, and this class never shuts the
                    // pool down.
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public List<T> execute(List<Callable<T>> tasks) throws InterruptedException, ExecutionException {
        List<T> results = new ArrayList<T>(tasks.size());
        // invokeAll waits for every task. Then get rethrows the first failure, in task order, as
        // ExecutionException.
        for (Future<T> future : executor.invokeAll(tasks)) {
            results.add(future.get());
        }
        return results;
    }
}
