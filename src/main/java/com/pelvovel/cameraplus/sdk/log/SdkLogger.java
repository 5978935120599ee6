/*
 * Writes SDK log lines to one file per day under the app's internal files directory and uploads
 * older day files to presigned URLs. log() formats each line and queues it; a shared single-thread
 * executor then, in one task, uploads past files at most once an hour, writes a device header into
 * a new day file and drains the queue into it. The flushScheduled flag keeps at most one drain
 * task pending while lines keep arriving. getCurrentLogs copies today's file to the external cache
 * on the same executor, so copying and writing never overlap. If the log directory cannot be
 * created, enabled stays false and both log() and getCurrentLogs do nothing.
 */
package com.pelvovel.cameraplus.sdk.log;

import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.api.AwsUrlGenerator;
import com.pelvovel.cameraplus.sdk.api.RestClient;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class SdkLogger {
    /**
     * Static, so every SdkLogger instance shares this one thread; flushes, upload starts and
     * copies run on it one after another.
     */
    public static final Executor logExecutor = Executors.newSingleThreadExecutor();
    /**
     * Target for getCurrentLogs, named log.txt in the external cache directory; null when there is
     * no external cache directory.
     */
    public File externalLogFile;

    public AppInfo appInfo;
    public UserRepository userRepository;
    public AwsUrlGenerator urlGenerator;
    public RestClient restClient;
    public String logDirectory;
    /**
     * Lines formatted by log() wait here until the flush task writes them; the concurrent queue
     * lets any thread add while the executor polls.
     */
    public ConcurrentLinkedQueue<String> pendingLines;
    /**
     * True from the moment a log() call schedules a flush until that flush task reaches its drain
     * step.
     */
    public AtomicBoolean flushScheduled;
    public SimpleDateFormat timestampFormat;
    public SimpleDateFormat dateFormat;
    public boolean enabled;
    /**
     * Static and starting at 0, so the first flush in the process always runs an upload pass;
     * shared by all instances.
     */
    public static volatile long lastUploadTime;

    public SdkLogger(Context context, RestClient restClient, AppInfo appInfo,
                     UserRepository userRepository, AwsUrlGenerator urlGenerator) {

        this.restClient = restClient;
        this.appInfo = appInfo;
        this.userRepository = userRepository;
        this.urlGenerator = urlGenerator;

        // Internal log directory, cameraplus/logs inside the app's files directory.
        logDirectory = String.format("%s/%s", context.getFilesDir().getPath(), "cameraplus/logs");

        externalLogFile = context.getExternalCacheDir() != null ?
                new File(String.format("%s/%s", context.getExternalCacheDir().getPath(), "log.txt")) :
                null;

        File logDir = new File(logDirectory);
        if (!logDir.exists()) {
            // enabled reflects whether mkdirs created the directory; a failure turns the whole
            // logger off.
            enabled = logDir.mkdirs();
        } else {
            enabled = true;
        }

        if (enabled) {
            // These objects exist only when enabled, so every use of them must sit behind an
            // enabled check, as in log() and getCurrentLogs.
            pendingLines = new ConcurrentLinkedQueue<>();
            flushScheduled = new AtomicBoolean(false);
            timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    }

    public final File getTodayLogFile() {
        // Each day gets its own file, named "<logDirectory>/yyyy-MM-dd-log.txt". The format is
        // shared by the caller's thread and the flush task, so it is used under its lock.
        synchronized (dateFormat) {
            return new File(String.format("%s/%s-%s", logDirectory, dateFormat.format(new Date()), "log.txt"));
        }
    }

    public final void uploadLogFile(File file) {
        // An empty map: this call adds no headers of its own.
        Map<String, String> headers = new ArrayMap<>();
        if (!file.getPath().endsWith(".gz")) {
            Timber.d("Uploading log: %s", file.getPath());
            String presignedUrl = urlGenerator
                    .generateUploadPresignedUrl(String.format(Locale.US, "logs/mobile/%s/%d/%s",
                            appInfo.getPackageName(),
                            userRepository.getUser().getDeviceId(),
                            file.getName()),
                            "text/plain");
            restClient.uploadFile(presignedUrl, file, headers, "text/plain", response -> {
                if (response.getStatus() == Resource.Status.SUCCESS) {
                    if (!file.delete()) {
                        Timber.e("Log file could not be deleted: %s", file.getPath());
                    }
                } else if (response.getStatus() == Resource.Status.ERROR) {
                    Timber.e("Log file could not be uploaded with code %s: %s", response.getCode(), file.getPath());
                    if (response.getData() != null)
                        Timber.e("with data: %s", new String(response.getData()));
                }
            });
        } else {
            Timber.d(".gz no longer supported. Deleting log: %s", file.getPath());
            if (!file.delete()) {
                Timber.e("Log file could not be deleted: %s", file.getPath());
            }
        }
    }

    /**
     * Formats one line and queues it, scheduling a flush task only if none is pending. For example
     * a Log.WARN call from thread 12 with tag Net becomes the timestamp, W, 12, Net and the
     * message joined by tabs. Levels not in the switch are written as D.
     */
    public void log(int level, String tag, @NonNull String msg) {
        if (enabled) {
            String levelString;
            switch (level) {
                case Log.ERROR:
                    levelString = "E";
                    break;
                case Log.INFO:
                    levelString = "I";
                    break;
                case Log.WARN:
                    levelString = "W";
                    break;
                case Log.VERBOSE:
                    levelString = "V";
                    break;
                case Log.DEBUG:
                    levelString = "D";
                    break;
                case Log.ASSERT:
                    levelString = "A";
                    break;
                default:
                    levelString = "D";
            }
            // log() runs on any thread, so the shared format is used under its lock.
            String timestamp;
            synchronized (timestampFormat) {
                timestamp = timestampFormat.format(new Date());
            }
            String message = String.format(Locale.US, "%s\t%s\t%d\t%s\t%s",
                    timestamp,
                    levelString,
                    Thread.currentThread().getId(),
                    tag,
                    msg);

            pendingLines.add(message);
            // getAndSet lets exactly one caller flip false to true and schedule the task; later
            // callers only enqueue and rely on that pending task to drain their line.
            if (!flushScheduled.getAndSet(true)) {
                logExecutor.execute(() -> {
                    // Resolved when the task runs, not when the line was logged, so lines queued
                    // just before midnight can land in the next day's file.
                    final File logFile = getTodayLogFile();
                    File[] logFiles;
                    File file;

                    long now = System.currentTimeMillis();
                    // Runs an upload pass at most once per 3600000 ms (one hour); lastUploadTime
                    // is set before uploading, so a failed pass still waits a full hour for the
                    // next.
                    if (now - lastUploadTime >= 1000 * 60 * 60) {
                        Timber.d("Last upload %d", lastUploadTime);

                        lastUploadTime = now;

                        file = new File(logDirectory);
                        if (file.exists() && (logFiles = file.listFiles()) != null) {
                            for (File next : logFiles) {
                                try {
                                    // Upload files not including the log for this day
                                    if (!next.getCanonicalPath().equals(logFile.getCanonicalPath())) {
                                        // Canonical paths compare equal for different spellings of
                                        // the same file; today's file is skipped because it is
                                        // still being appended to and a successful upload would
                                        // delete it.
                                        uploadLogFile(next);
                                    }
                                } catch (IOException e) {
                                    Timber.e(e);
                                }
                            }
                        }
                    }

                    // Cleared before the drain, so a line added once the drain has found the queue
                    // empty schedules a flush of its own.
                    flushScheduled.set(false);

                    // Checked before the stream is opened, because opening in append mode creates
                    // the file; false means a fresh day file that gets the header first.
                    boolean append = logFile.exists();

                    try (FileOutputStream fileOutput = new FileOutputStream(logFile, true)) {
                        try (OutputStreamWriter streamWriter = new OutputStreamWriter(fileOutput)) {
                            try (BufferedWriter bufferedWriter = new BufferedWriter(streamWriter)) {
                                if (!append) {
                                    // Create a nice header that will hopefully come in handy when debugging.
                                    User currentUser = userRepository.getUser();

                                    // A null session id is written as an empty string.
                                    String sessionText = "";
                                    if (currentUser.getSessionId() != null) {
                                        sessionText = currentUser.getSessionId();
                                    }
                                    String headerString = String.format(
                                            Locale.US,
                                            "Manufacturer: %s\nModel: %s\nBrand: %s\nProduct: %s\nOS Ver: %s\nMax Heap Size: %s\nApp Name: %s (Version: %s)\nDevice ID: %d\nCurrent Session: %s",
                                            appInfo.getDeviceManufacturer(), appInfo.getDeviceModel(), Build.BRAND, Build.PRODUCT, Build.VERSION.RELEASE, Runtime.getRuntime().maxMemory(), appInfo.getAppName(), appInfo.getAppVersion(), currentUser.getDeviceId(), sessionText);

                                    bufferedWriter.write(headerString);
                                    bufferedWriter.newLine();
                                }

                                // Drains everything queued, including lines added while the loop
                                // is running.
                                while (!pendingLines.isEmpty()) {
                                    String line = pendingLines.poll();
                                    if (line != null) {
                                        bufferedWriter.write(line);
                                        bufferedWriter.newLine();
                                    }
                                }
                                // try with resources will guarantee everything is closed properly.
                            }
                        }
                    } catch (IOException e) {
                        // A write failure is only printed, and lines already polled from the queue
                        // are not put back.
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Copies today's log into externalLogFile, overwriting it, appends the checkin as JSON when
     * one is given, and passes the file to the callback. Null is passed when today's log does not
     * exist, the external directory cannot be created, or the copy fails. When there is no
     * external cache directory or logging is disabled, the callback is not called.
     */
    public void getCurrentLogs(Callback<File> callback, Checkin checkin) {
        if (externalLogFile != null && enabled) {
            File internalLog = getTodayLogFile();
            if (internalLog.exists() && (externalLogFile.exists() || externalLogFile.getParentFile().exists() || externalLogFile.getParentFile().mkdirs())) {
                // Queued on logExecutor behind any flush already pending, so those lines are
                // included and the copy never reads while a flush writes.
                logExecutor.execute(() -> {
                    try (InputStream inputStream = new FileInputStream(internalLog)) {
                        try (OutputStream outputStream = new FileOutputStream(externalLogFile)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, length);
                            }
                            if (checkin != null) {
                                // The JSON follows the last log bytes directly, with no separator
                                // added.
                                outputStream.write(JsonUtil.toJson(checkin).getBytes());
                            }
                            outputStream.flush();
                            callback.onComplete(externalLogFile);
                        }
                    } catch (IOException e) {
                        Timber.e(e);
                        callback.onComplete(null);
                    }
                });
            } else {
                // Called on the caller's thread, while the other two outcomes call back on the
                // logExecutor thread.
                callback.onComplete(null);
            }
        }
    }
}
