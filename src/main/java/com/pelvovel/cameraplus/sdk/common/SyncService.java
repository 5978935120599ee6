package com.pelvovel.cameraplus.sdk.common;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Periodic batched upload. Entities are stored off the caller's thread by onEntityAdd; a sync
 * starts at once when none is running or waiting, and each run that calls finishSyncing schedules
 * the next one after the interval. At most one sync runs at a time.
 */
public abstract class SyncService<T> {
    public long intervalMs;
    public ExecutorService executor;
    public boolean syncing;
    public boolean scheduled;

    public SyncService(long intervalMs, ExecutorService executor) {
        this.intervalMs = intervalMs;
        this.executor = executor;
    }

    public abstract void onEntityAdd(T entity);

    public abstract void sync();

    public void add(T entity) {
        executor.execute(() -> {
            onEntityAdd(entity);
            startSync();
        });
    }

    public synchronized void startSync() {
        if (!syncing && !scheduled) {
            syncing = true;
            executor.execute(this::sync);
        }
    }

    public synchronized void finishSyncing() {
        syncing = false;
        scheduled = true;
        MethodDelayer.run(() -> {
            synchronized (SyncService.this) {
                scheduled = false;
            }
            startSync();
        }, intervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopSyncing() {
        syncing = false;
    }

    public Executor getExecutor() {
        return executor;
    }
}
