/*
 * Wraps each task so that, when it ends, normally or by exception, it starts the next one. active
 * holds the running wrapper, and execute starts the queue only when nothing is running. Both
 * methods lock the same instance.
 */
package com.zalverel.executor;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

// Runs the queued tasks one after another on the wrapped executor.
public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final Executor executor;
    private Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        // active becomes null once the queue is empty, so the next execute starts the chain again.
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }
}
