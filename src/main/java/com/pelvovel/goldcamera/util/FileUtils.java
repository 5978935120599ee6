/*
 * Resolves a uri to a filesystem path. A file uri gives its path directly, and a content uri is
 * looked up through the content resolver's DATA column. Any other scheme, a null uri or a failed
 * lookup gives null. getPath does the same lookup with its arguments swapped.
 */
package com.pelvovel.goldcamera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import timber.log.Timber;

public class FileUtils {

    /**
     * The file path behind a uri: the path of a file uri, or the DATA column of a content uri.
     * Null when there is none.
     */
    public static String getRealPathFromUri(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String path = null;
        Cursor cursor = null;
        try {
            // Only the DATA column is requested. A provider without it gives a missing index or an
            // exception, and both end in null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Query failures are logged and swallowed, leaving path null.
            Timber.e(e);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    public static String getPath(Context context, Uri uri) {
        return getRealPathFromUri(uri, context);
    }
}
