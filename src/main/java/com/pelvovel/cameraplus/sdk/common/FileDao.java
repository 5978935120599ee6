/*
 * Stores files under a folder in the app's internal files directory, creating the folder on
 * construction if absent. Both saveFile overloads first write to a "-temp" sibling and rename it
 * onto the requested name only after the content is written. They return the final File, or null
 * on failure. getFile looks files up relative to the same folder.
 */
package com.pelvovel.cameraplus.sdk.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class FileDao {
    public String folderPath;

    public FileDao(Context appContext, String childFolder) {
        // childFolder is appended with no separator, so it must start with "/": "/photos" gives
        // <filesDir>/cameraplus/photos, while "photos" gives <filesDir>/cameraplusphotos.
        folderPath = appContext.getFilesDir().getPath() + "/cameraplus" + childFolder;

        File directory = new File(folderPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public File getFile(String filePath) {
        File file = new File(folderPath, filePath);
        // Returns null rather than a File for a missing path, so callers must null-check.
        return file.exists() ? file : null;
    }

    public String getFolderPath() {
        return folderPath;
    }

    /**
     * Writes to "<filePath>-temp" and then renames it onto the final name. Returns null if writing
     * throws, the bitmap can't be encoded or the rename fails.
     */
    public File saveFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String filePath) {
        File finalFile = new File(folderPath, filePath);

        String tempPath = filePath + "-temp";
        File tempFile = new File(folderPath, tempPath);

        boolean writeSuccessful = false;

        // filePath may contain subfolders, e.g. "2/a.jpg", so the temp file's parent is created
        // before the stream opens, since FileOutputStream throws when the parent folder is
        // missing.
        tempFile.getParentFile().mkdirs();

        // false truncates any temp file left over from an earlier failed attempt.
        try (FileOutputStream fos = new FileOutputStream(tempFile, false)) {
            // Short-circuit order: the rename runs only if compress reported success and the temp
            // file exists.
            if (bitmap.compress(format, quality, fos) && tempFile.exists() && tempFile.renameTo(finalFile)) {
                writeSuccessful = true;
            }
        } catch (IOException ex) {
            Timber.e(ex);
        }

        return writeSuccessful ? finalFile : null;
    }

    public File saveFile(byte[] bytes, String filePath) {
        File finalFile = new File(folderPath, filePath);

        String tempPath = filePath + "-temp";
        File tempFile = new File(folderPath, tempPath);

        boolean writeSuccessful = false;

        tempFile.getParentFile().mkdirs();

        try (FileOutputStream fos = new FileOutputStream(tempFile, false)) {
            fos.write(bytes);
            // Unlike the bitmap overload, a failed write shows up only as an IOException, so
            // reaching this line means all bytes were written.
            if (tempFile.exists() && tempFile.renameTo(finalFile)) {
                writeSuccessful = true;
            }
        } catch (IOException ex) {
            Timber.e(ex);
        }

        return writeSuccessful ? finalFile : null;
    }
}
