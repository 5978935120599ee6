/*
 * A Timber tree that sends each log call to SdkLogger rather than to Logcat.
 */
package com.pelvovel.cameraplus.sdk.tree;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.log.SdkLogger;

import timber.log.Timber;

public class FileLoggingTree extends Timber.DebugTree {
    public SdkLogger logger;

    public FileLoggingTree(SdkLogger logger) {
        super();

        this.logger = logger;
    }

    @Override
    public void log(int priority, String tag, @NonNull String message, Throwable t) {
        logger.log(priority, tag, message);
    }
}
