/*
 * Checks that a line logged through Timber, under the app's own Application, lands in the SDK
 * logger's file for today and in the file that the platform's getLogFile callback delivers, and
 * that this file names the app by its label. Each test logs a line with a random UUID and polls
 * with GalleryTest.waitFor, because the file is written asynchronously.
 */
package com.pelvovel.cameraplus.sdk.tree;

import static org.junit.Assert.assertTrue;

import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.GalleryTest;
import com.pelvovel.goldcamera.root.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * File logging as the app's Application plants it: Timber lines land in the platform logger's log
 * file, which getLogFile hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class FileLoggingTreeTest {

    @Test
    public void timberLineAfterStartIsInTheLogFileTheAppHandsOut() throws Exception {
        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        // The UUID makes the line unique, so a match can only come from this call and not from
        // earlier lines in the same day's file.
        String line = "shutter " + UUID.randomUUID();
        Timber.i(line);

        File today = platform.getSdkLogger().getTodayLogFile();
        // The file is written away from the calling thread; without this wait the reads below
        // could run before the writer has created it.
        GalleryTest.waitFor(today::exists);
        AtomicReference<File> handed = new AtomicReference<>();
        // getLogFile reports through a callback; the AtomicReference keeps the File from whichever
        // thread calls back, and the wait below polls until it is set.
        platform.getLogFile(handed::set, null);
        GalleryTest.waitFor(() -> handed.get() != null);

        assertTrue(read(today).contains(line));
        assertTrue(read(handed.get()).contains(line));
    }

    @Test
    public void logFileHeaderNamesTheAppByItsLabel() throws Exception {
        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        String line = "gallery " + UUID.randomUUID();
        Timber.i(line);

        File today = platform.getSdkLogger().getTodayLogFile();
        // The wait covers the logged line itself, not just the file's existence, so the file has
        // been written at least as far as this line before the header is checked.
        GalleryTest.waitFor(() -> today.exists() && read(today).contains(line));
        String label = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        assertTrue(read(today).contains("App Name: " + label + " (Version: "));
    }

    static String read(File file) {
        try {
            // Decodes with the platform default charset; the IOException is rethrown unchecked so
            // read can be called inside the condition lambda passed to waitFor.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
