/*
 * Checks MediaSaver.addImage against FakeMediaStore. When the store can't write its files, the
 * callback must get null and no image row may stay. Over a writable folder, the returned uri must
 * lead to a row whose file holds the exact bytes and whose columns carry the passed date,
 * latitude, description and width.
 */
package com.pelvovel.goldcamera.camerautility;

import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvovel.goldcamera.testutil.FakeMediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import android.database.Cursor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaSaverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void addImageStoresTheJpegWithItsDetailsOrAnswersNull() throws Exception {
        MediaSaver saver = new MediaSaver(RuntimeEnvironment.getApplication().getContentResolver());
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Uri[] saved = new Uri[1];

        // A store whose files can't be written: the listener hears null and no row is left.
        FakeMediaStore broken = FakeMediaStore.install(folder.newFile("not-a-folder"));
        // Seeded with a non-null value, so a null afterwards proves the callback ran and answered
        // null rather than never running.
        saved[0] = Uri.EMPTY;
        // Going by the row read back below, 1000L lands in DATE_TAKEN, "Created" in DESCRIPTION
        // and the first 4 in WIDTH.
        saver.addImage(jpeg, "Camera_1", 1000L, 2000L, null, "Created", 4, 3, 0, uri -> saved[0] = uri);
        assertNull(saved[0]);
        assertEquals(0, broken.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        // This time a real folder, so the fake can create DCIM/Camera under it for the inserted
        // row's file.
        FakeMediaStore.install(folder.newFolder("media"));
        Location place = new Location("test");
        place.setLatitude(40.758);
        place.setLongitude(-73.9855);
        saver.addImage(jpeg, "Camera_2", 1000L, 2000L, place, "Created", 4, 3, 0, uri -> saved[0] = uri);

        // Querying right after addImage assumes the callback had already filled saved[0] by the
        // time the call returned.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(saved[0],
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.LATITUDE,
                        MediaStore.Images.Media.DESCRIPTION, MediaStore.Images.Media.WIDTH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Reading through the DATA path proves the bytes reached disk, not just that a row
            // exists.
            assertArrayEquals(jpeg, Files.readAllBytes(new File(row.getString(0)).toPath()));
            assertEquals(1000L, row.getLong(1));
            assertEquals(40.758, row.getDouble(2), 1e-9);
            assertEquals("Created", row.getString(3));
            assertEquals(4, row.getInt(4));
        }
    }
}
