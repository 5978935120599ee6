/*
 * Gives tests a content provider for the media authority, backed by an in-memory SQLite table.
 * install builds it through Robolectric, which runs onCreate to create the table, and only then
 * sets root, so root is there for insert but not for onCreate. query, delete and update filter
 * rows through where, which narrows by the media type and row id read from the uri. addImage and
 * addVideo go through the app's content resolver, so insert and its change notification run as
 * they would for any client.
 */
package com.pelvovel.goldcamera.testutil;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's media store for tests: one SQLite "files" table behind content://media/external/
 * {images,video}/media and .../file, rows pointing at real files under a folder of the test.
 * Selections are wrapped in parentheses as Android's provider does. Inserts without _data get a
 * file under DCIM/Camera; openFile opens the row's file; delete removes row and file. Every cursor
 * handed out is kept, so a test can tell whether its reader closed it.
 */
public class FakeMediaStore extends ContentProvider {
    public static final int MEDIA_TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    public static final int MEDIA_TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    public SQLiteDatabase db;
    public File root;
    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so a query on another thread while
     * openCursors counts does not throw.
     */
    public final List<Cursor> cursors = new CopyOnWriteArrayList<>();

    /**
     * Each call builds a fresh store with its own empty table; tests keep the returned object to
     * add rows or count them.
     */
    public static FakeMediaStore install(File root) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        FakeMediaStore store = Robolectric.buildContentProvider(FakeMediaStore.class).create(info).get();
        store.root = root;
        return store;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT,"
                + " title TEXT, _display_name TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " mime_type TEXT, description TEXT, orientation INTEGER, _size INTEGER, width INTEGER, height INTEGER,"
                + " latitude REAL, longitude REAL, bucket_id INTEGER, bucket_display_name TEXT, duration INTEGER)");
        return true;
    }

    /** Media type the uri is limited to, 0 for the whole files table. */
    public static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2 && segments.get(1).equals("images")) return MEDIA_TYPE_IMAGE;
        if (segments.size() >= 2 && segments.get(1).equals("video")) return MEDIA_TYPE_VIDEO;
        return 0;
    }

    public static Long rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        // Only an all-digit last segment counts: .../media/5 gives 5, .../media gives null.
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : null;
    }

    public static String where(Uri uri, String selection) {
        // Starting from "1", which SQLite reads as true, lets each filter be appended with AND. An
        // images uri ending in 5 with selection "a=? OR b=?" becomes "1 AND media_type=<image> AND
        // _id=5 AND (a=? OR b=?)". Without the parentheses the OR would escape the type and id
        // filters.
        StringBuilder where = new StringBuilder("1");
        if (mediaType(uri) != 0) where.append(" AND media_type=").append(mediaType(uri));
        if (rowId(uri) != null) where.append(" AND _id=").append(rowId(uri));
        if (selection != null) where.append(" AND (").append(selection).append(")");
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection selects every column. Projection and sortOrder go into the SQL as
        // given, while rawQuery binds selectionArgs to the ? marks.
        String columns = projection == null ? "*" : String.join(",", projection);
        String sql = "SELECT " + columns + " FROM files WHERE " + where(uri, selection)
                + (sortOrder != null ? " ORDER BY " + sortOrder : "");
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        // Cursors the fake closes itself, as in delete, getType, openFile and count, are kept too
        // but are closed, so openCursors does not count them.
        cursors.add(cursor);
        return cursor;
    }

    public int openCursors() {
        int open = 0;
        for (Cursor cursor : cursors) {
            if (!cursor.isClosed()) open++;
        }
        return open;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int type = mediaType(uri);
        // The type always comes from the uri and replaces any media_type passed in; a .../file uri
        // stores 0.
        row.put("media_type", type);
        if (!row.containsKey("_data")) {
            // The file is named after _display_name, else title; if both are missing, new
            // File(parent, null) throws NullPointerException. Only the folder is made here: the
            // file itself appears when a client opens the uri for writing.
            String name = row.getAsString("_display_name") != null ? row.getAsString("_display_name") : row.getAsString("title");
            File file = new File(new File(root, "DCIM/Camera"), name);
            file.getParentFile().mkdirs();
            row.put("_data", file.getAbsolutePath());
        }
        File parent = new File(row.getAsString("_data")).getParentFile();
        if (!row.containsKey("bucket_display_name")) row.put("bucket_display_name", parent.getName());
        // Rows share a bucket when their files share a folder: .../DCIM/Camera/a.jpg gets
        // bucket_display_name Camera and a bucket_id that is the hash of that folder's absolute
        // path.
        if (!row.containsKey("bucket_id")) row.put("bucket_id", parent.getAbsolutePath().hashCode());
        long id = db.insert("files", null, row);
        // The returned uri uses the collection the row was inserted into, so rows added through
        // .../file come back as file uris.
        Uri base = type == MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type == MEDIA_TYPE_IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        Uri inserted = ContentUris.withAppendedId(base, id);
        // Lets ContentObservers registered on the media uris hear of each new row.
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Paths are read before the rows go, since they are gone afterwards. Both steps use the
        // same where, so they match the same rows.
        try (Cursor cursor = query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes rows only: files stay where they are, media_type isn't forced and no change is
        // notified.
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            // Gives the first matching row's type, so a collection uri answers with whichever row
            // comes first, and null when nothing matches.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            // The cursor closes on return but the descriptor stays open. Under parseMode, "r" is
            // read-only, while "w" creates and truncates the file, which is how a row inserted
            // without its file gets one.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * Writes a JPEG of the given colour under the bucket's folder and adds it as an image row.
     */
    public Uri addImage(String bucket, String name, int width, int height, int color, long dateTaken) throws IOException {
        File file = new File(new File(root, bucket), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", name);
        values.put("_display_name", name);
        values.put("datetaken", dateTaken);
        // datetaken is in milliseconds, while date_added and date_modified are in seconds: 1500000
        // ms becomes 1500.
        values.put("date_added", dateTaken / 1000);
        values.put("date_modified", dateTaken / 1000);
        values.put("mime_type", "image/jpeg");
        values.put("width", width);
        values.put("height", height);
        values.put("_size", file.length());
        // Inserting through the resolver rather than db sends the row through insert, so the
        // bucket columns are filled and observers are notified.
        return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Adds a video row over a small file (its bytes are not a playable video).
     */
    public Uri addVideo(String bucket, String name, long durationMs, long dateTaken) throws IOException {
        File file = new File(new File(root, bucket), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", name);
        values.put("_display_name", name);
        values.put("datetaken", dateTaken);
        values.put("date_added", dateTaken / 1000);
        values.put("date_modified", dateTaken / 1000);
        values.put("mime_type", "video/mp4");
        values.put("duration", durationMs);
        values.put("_size", file.length());
        return getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    public int count(Uri uri) {
        try (Cursor cursor = query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
