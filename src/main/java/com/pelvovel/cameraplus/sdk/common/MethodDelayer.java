/*
 * Schedules runnables after a delay on one shared background thread, so tasks run one at a time
 * and a long task holds up the ones due after it. The returned future can cancel a pending task.
 */
package com.pelvovel.cameraplus.sdk.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MethodDelayer {
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static ScheduledFuture<?> run(Runnable runnable, long delay, TimeUnit timeUnit) {
        return executor.schedule(runnable, delay, timeUnit);
    }
}
