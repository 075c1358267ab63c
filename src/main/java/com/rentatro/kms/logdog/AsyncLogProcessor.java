/*
 * Runs submitted Runnables one at a time, in order, on a single background thread fed by an
 * unbounded queue. The lazily created process-wide instance starts that thread and registers
 * shutdown as a JVM shutdown hook. Tasks are accepted only while running. shutdown clears that
 * flag, stops the executor and waits up to five seconds before forcing it. An exception thrown by
 * a task is swallowed so that later tasks still run.
 */
package com.rentatro.kms.logdog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AsyncLogProcessor {
    /**
     * Volatile so that double-checked locking in getInstance never hands out a partly built
     * object.
     */
    private static volatile AsyncLogProcessor instance;
    private final LinkedBlockingQueue<Runnable> logTasks;
    private volatile boolean isRunning;
    private final ExecutorService executorService;

    private AsyncLogProcessor() {
        logTasks = new LinkedBlockingQueue<>();
        isRunning = true;
        executorService = Executors.newSingleThreadExecutor();

        startProcessingThread();

        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
    }

    public static AsyncLogProcessor getInstance() {
        if (instance == null) {
            synchronized (AsyncLogProcessor.class) {
                if (instance == null) instance = new AsyncLogProcessor();
            }
        }
        return instance;
    }

    private void startProcessingThread() {
        executorService.execute(() -> {
            // Keeps draining after isRunning is cleared. On an empty queue take() blocks, so the
            // loop ends only by interrupt, such as from shutdownNow.
            while (isRunning || !logTasks.isEmpty()) {
                try {
                    Runnable task = logTasks.take();
                    task.run();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void addLogTask(Runnable task) {
        if (isRunning) {
            logTasks.offer(task);
        }
    }

    public void shutdown() {
        isRunning = false;
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
