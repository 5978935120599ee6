/*
 * Drives the gallery activities under Robolectric against a stub server and a fake media store,
 * seeded in setUp with three photos and one video. The timestamps fix the timeline order: newest,
 * second, video, trip. Each test opens an activity, acts on its views, and reads the result from
 * the intents the shadows recorded, from the store's row and open-cursor counts, or from bitmaps.
 * waitFor is also used by the other activity tests: it polls a condition while advancing the main
 * looper and fails if the condition never holds. The thumbnail helper runs LastCapturedImageAsync
 * on a worker thread after clearing Glide's caches. The frame-page helpers bind
 * GalleryFramePagerAdapter holders inside a real window and capture render tasks in a list.
 */
package com.pelvovel.goldcamera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.goldcamera.StartApp;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.gallery.GalleryFramePagerAdapter;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.share.ShareDialogFragment;
import com.pelvovel.goldcamera.testutil.FakeMediaStore;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;
import com.pelvovel.goldcamera.util.LastCapturedImageAsync;
import com.pelvovel.goldcamera.util.PhotoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery as a user meets it, over photos and a video put into the media store: albums,
 * a bucket's grid, the preview pager and its share, edit, delete, video and send-logs actions,
 * the camera's last-capture thumbnail and the frame pages offered for a photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * A fresh root per test; the store's bucket folders, such as Camera, are created under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public StubServer server;
    public FakeMediaStore store;
    /**
     * The URIs returned by the store for the rows added in setUp; trip sits in the Trips bucket
     * and the other three in Camera.
     */
    public Uri newest;
    public Uri second;
    public Uri trip;
    public Uri video;

    @Before
    public void setUp() throws Exception {
        StartApp.loadNativeGraphicsClasses();
        server = StubServer.start(StubServer.DEFAULT_PORT);
        store = FakeMediaStore.install(folder.getRoot());
        // Timeline order is newest first: newest, second, video, trip.
        trip = store.addImage("Trips", "trip.jpg", 60, 80, Color.GREEN, 1_600_000_000_000L);
        video = store.addVideo("Camera", "clip.mp4", 65_000, 1_600_100_000_000L);
        second = store.addImage("Camera", "second.jpg", 60, 80, Color.BLUE, 1_600_200_000_000L);
        newest = store.addImage("Camera", "newest.jpg", 60, 80, Color.RED, 1_600_300_000_000L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Up to 200 rounds. Each advances the main looper's clock by 50 ms and sleeps 10 ms of real
     * time so background threads can progress, which allows up to 10 s of looper time. The
     * condition is asked once more after the loop and asserted.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public ActivityGalleryPreview openPreview() throws InterruptedException {
        ActivityGalleryPreview preview = Robolectric.buildActivity(ActivityGalleryPreview.class).setup().get();
        // Waits until both the adapter exists and page 0 has a bound holder, since the tests act
        // on that page at once.
        waitFor(() -> preview.photoAdapter != null && preview.photoAdapter.getViewHolder(0) != null);
        return preview;
    }

    /**
     * Returns the first direct child whose view with the given id shows exactly that text;
     * contentEquals compares the characters whatever the CharSequence type. Returns null when no
     * child matches.
     */
    public static View findTextInChildren(ViewGroup group, int textViewId, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView textView = group.getChildAt(i).findViewById(textViewId);
            if (textView != null && text.contentEquals(textView.getText())) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void albumsShowEachBucketWithItsCountAndABucketOpensItsGrid() throws Exception {
        ActivityAlbums albums = Robolectric.buildActivity(ActivityAlbums.class).setup().get();
        RecyclerView list = albums.findViewById(R.id.recyclerViewAlbums);
        // The Camera and Trips buckets give exactly two rows.
        waitFor(() -> list.getChildCount() == 2);

        View camera = findTextInChildren(list, R.id.textViewAlbumName, "Camera");
        View trips = findTextInChildren(list, R.id.textViewAlbumName, "Trips");
        // Camera counts three, so the video is counted along with the two photos.
        assertEquals("(3)", ((TextView) camera.findViewById(R.id.textViewAlbumCount)).getText().toString());
        assertEquals("(1)", ((TextView) trips.findViewById(R.id.textViewAlbumCount)).getText().toString());

        trips.findViewById(R.id.card_view).performClick();
        // Clicking only records the intent; the gallery is then built from that intent by hand.
        Intent opened = shadowOf(albums).getNextStartedActivity();
        assertEquals(ActivityGallery.class.getName(), opened.getComponent().getClassName());
        assertEquals("Trips", opened.getStringExtra("bucketName"));

        ActivityGallery gallery = Robolectric.buildActivity(ActivityGallery.class, opened).setup().get();
        GridView grid = gallery.findViewById(R.id.gridViewGallery);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(trip.toString(), gallery.photos.get(0).getUri());
    }

    @Test
    public void aPhotoOpensInThePreviewPagerAndSwipesToTheNext() throws Exception {
        ActivityGalleryPreview preview = openPreview();
        ViewPager pager = preview.galleryFragment.getPhotoViewPager();
        // Four pages: the three photos and the video, with the newest current.
        assertEquals(4, preview.photoAdapter.getCount());
        assertEquals(newest.toString(), ImageAlbumsUtils.getInstance().getCurrentPhoto().getUri());

        pager.beginFakeDrag();
        // A fake drag to the left by 70% of the pager's width moves to item 1.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        waitFor(() -> pager.getCurrentItem() == 1);

        assertEquals(second.toString(), ImageAlbumsUtils.getInstance().getCurrentPhoto().getUri());
    }

    @Test
    public void shareOffersTheTargetsAndSendsThePhoto() throws Exception {
        // Registers one app that accepts ACTION_SEND for images, so the share sheet has exactly
        // one target.
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.ShareActivity");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(chat, filter);

        ActivityGalleryPreview preview = openPreview();
        preview.galleryFragment.getShareButton().performClick();
        ShareDialogFragment share = (ShareDialogFragment) preview.getSupportFragmentManager().findFragmentById(R.id.shareDialogFragment);
        RecyclerView targets = share.targetsView;
        waitFor(() -> targets.getChildCount() == 1);
        assertEquals(View.VISIBLE, share.rootView.getVisibility());

        targets.getChildAt(0).performClick();
        Intent sent = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(chat, sent.getComponent());
        // The shared stream is the current page's photo, the newest, and the share view hides once
        // a target is chosen.
        assertEquals(newest, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(View.GONE, share.rootView.getVisibility());
    }

    @Test
    public void deleteAsksThenRemovesThePhotoFromTheMediaStoreAndThePager() throws Exception {
        ActivityGalleryPreview preview = openPreview();
        preview.galleryFragment.getDeleteButton().performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Image will be deleted.", shadowOf(dialog).getMessage().toString());
        // Three rows, because the video is not in the images table.
        assertEquals(3, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work the confirm button queued, which includes the removal.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // One photo fewer in the pager, with the next newest now first.
        assertEquals(3, preview.photoAdapter.getCount());
        assertEquals(second.toString(), preview.photoAdapter.photos.get(0).getUri());
    }

    @Test
    public void editSendsActionEdit() throws Exception {
        ComponentName editor = new ComponentName("org.example.editor", "org.example.editor.EditActivity");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(editor);
        IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(editor, filter);

        ActivityGalleryPreview preview = openPreview();
        preview.galleryFragment.getEditButton().performClick();

        // Edit goes through a chooser that wraps an ACTION_EDIT intent whose data is the current
        // photo.
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(newest, edit.getData());
    }

    @Test
    public void aVideoPageOpensTheVideoPlayer() throws Exception {
        ActivityGalleryPreview preview = openPreview();
        ViewPager pager = preview.galleryFragment.getPhotoViewPager();
        // Item 2 is the video in timeline order.
        pager.setCurrentItem(2, false);
        waitFor(() -> preview.photoAdapter.getViewHolder(2) != null);

        ActivityGalleryPreview.RecyclerGalleryAdapter.GalleryPageViewHolder page = preview.photoAdapter.getViewHolder(2);
        assertEquals(View.VISIBLE, page.videoPlayButton.getVisibility());
        page.videoPlayButton.performClick();

        Intent play = shadowOf(preview).getNextStartedActivity();
        assertEquals(ActivityVideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(video.toString(), play.getStringExtra("videoUri"));

        ActivityVideoPlayer player = Robolectric.buildActivity(ActivityVideoPlayer.class, play).setup().get();
        assertEquals(video.toString(), shadowOf(player.videoView).getVideoURIString());
    }

    @Test
    public void fiveQuickTapsOnSendLogsOfferTheLogFile() throws Exception {
        ActivityGalleryPreview preview = openPreview();
        View sendLogs = preview.findViewById(R.id.sendLogsButton);
        // Five clicks with no looper time between them count as quick taps.
        for (int i = 0; i < 5; i++) {
            sendLogs.performClick();
        }
        waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(preview).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(log);
        // The log is offered as a content URI that must open for reading.
        assertEquals("content", log.getScheme());
        try (java.io.InputStream in = preview.getContentResolver().openInputStream(log)) {
            assertNotNull(in);
        }
    }

    @Test
    public void aPageThatShowedAVideoZoomsAgainWhenItShowsAPhoto() throws Exception {
        ActivityGalleryPreview preview = openPreview();
        ViewPager pager = preview.galleryFragment.getPhotoViewPager();
        pager.setCurrentItem(2, false);
        waitFor(() -> preview.photoAdapter.getViewHolder(2) != null);
        ActivityGalleryPreview.RecyclerGalleryAdapter.GalleryPageViewHolder videoPage = preview.photoAdapter.getViewHolder(2);
        // A page showing the video has a maximum zoom of 1.
        assertEquals(1f, videoPage.zoomImageView.maxZoom, 0f);

        // Swiping back and forth hands the video's page to the last photo.
        for (int item : new int[]{0, 1, 3}) {
            pager.setCurrentItem(item, false);
            waitFor(() -> preview.photoAdapter.getViewHolder(item) != null);
        }
        // The same holder now shows the last item, a photo, and its maximum zoom is back to 3.
        assertSame(videoPage, preview.photoAdapter.getViewHolder(3));
        assertEquals(3f, videoPage.zoomImageView.maxZoom, 0f);
    }

    @Test
    public void aFilePhotoGetsItsDateAndPlaceFromExif() throws Exception {
        // The file the store wrote for the newest photo, under the Camera bucket folder.
        File file = new File(folder.getRoot(), "Camera/newest.jpg");
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2021:05:06 07:08:09");
        exif.setLatLong(48.85, 2.35);
        exif.saveAttributes();

        // Loaded from a file URI, so date and place can come only from the EXIF just written.
        ImageAlbumsUtils.GalleryPhoto photo = PhotoUtils.loadPhoto(RuntimeEnvironment.getApplication(), Uri.fromFile(file));

        assertEquals(ImageAlbumsUtils.MediaType.PHOTO, photo.getMediaType());
        // Both sides parse in the default time zone, so the dates match wherever the test runs.
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2021:05:06 07:08:09"), photo.getDateTaken());
        assertEquals(48.85, photo.getLatitude(), 1e-4);
    }

    @Test
    public void theAlbumListClosesTheCursorOfEachAlbumCover() {
        // The fake store counts cursors still open; zero means every cursor this call used was
        // closed.
        assertEquals(2, ImageAlbumsUtils.getInstance().getPhotoAlbumList().size());
        assertEquals(0, store.openCursors());
    }

    @Test
    public void theThumbnailOfAnImageNoLongerStoredClosesItsCursor() {
        // No row has id 999, so the lookup finds nothing, and its cursor must still be closed.
        assertNull(ImageAlbumsUtils.getInstance().getImageThumbsForUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/999"));
        assertEquals(0, store.openCursors());
    }

    @Test
    public void theAlbumCountOfAStoreWithNoImagesClosesItsCursor() {
        // Deletes every image row; the album size then counts 0.
        store.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
        assertEquals(0, ImageAlbumsUtils.getInstance().getPhotoAlbumSize());
        assertEquals(0, store.openCursors());
    }

    public Bitmap lastCapturedThumbnail() throws Exception {
        // Larger than MediaStore's thumbnails, so Glide reads the image itself and not the
        // store's thumbnail table, which the fake store lacks.
        ImageView galleryButton = new ImageView(RuntimeEnvironment.getApplication());
        galleryButton.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The task is built with the measured view and later run directly, off the main thread,
        // below.
        LastCapturedImageAsync task = new LastCapturedImageAsync(RuntimeEnvironment.getApplication(), galleryButton);
        // Glide outlives a test while each test's store gives out the same ids, so its caches go.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        glide.clearMemory();
        // Glide's blocking get() needs a thread other than the main one, as the task's own.
        return Executors.newSingleThreadExecutor().submit(() -> {
            glide.clearDiskCache();
            // Called directly on the worker. get fails with a TimeoutException if nothing comes
            // back within 30 s.
            return task.doInBackground();
        }).get(30, TimeUnit.SECONDS);
    }

    public static int centreColor(Bitmap bitmap) {
        assertNotNull(bitmap);
        // For a 60×80 bitmap that is pixel (30, 40).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void theCameraThumbnailShowsTheNewestPhotoAndClosesItsCursor() throws Exception {
        int centre = centreColor(lastCapturedThumbnail());
        // High red and low blue match the red newest.jpg, not the blue second.jpg.
        assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 50);
        assertEquals(0, store.openCursors());
    }

    @Test
    public void theCameraThumbnailSkipsANewestPhotoThatCannotBeRead() throws Exception {
        // A photo newer than all others whose file is gone. (A new id: Glide keeps what it
        // handed out for the ids of other tests.)
        store.addImage("Camera", "gone.jpg", 60, 80, Color.GREEN, 1_600_400_000_000L);
        // The row stays in the store while its file is deleted, so the thumbnail has to fall back
        // to the next row.
        assertTrue(new File(folder.getRoot(), "Camera/gone.jpg").delete());

        // The next newest, newest.jpg, is red.
        int centre = centreColor(lastCapturedThumbnail());
        assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 50);
    }

    /**
     * Builds a frame with just an id and a 1080×1440 size, with its other parts left null.
     */
    public static Frame frame(int id) {
        FrameInfo info = new FrameInfo();
        info.setId(id);
        FrameProperties properties = new FrameProperties();
        properties.setWidth(1080);
        properties.setHeight(1440);
        return new Frame(info, properties, null, null, null, null);
    }

    /**
     * Replaces the adapter's pages, then creates a holder for page 0's view type and binds it to
     * position 0. The cast assumes that type yields a StickerViewHolder.
     */
    public static GalleryFramePagerAdapter.StickerViewHolder framePage(GalleryFramePagerAdapter adapter, FramePage... pages) {
        adapter.forceUpdatePages(new ArrayList<>(Arrays.asList(pages)));
        // In a window, as in the pager, so that what the page posts runs.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // An activity takes the parent as its content view, so the holder is attached to a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        GalleryFramePagerAdapter.StickerViewHolder holder = (GalleryFramePagerAdapter.StickerViewHolder) adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        parent.addView(holder.itemView);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    @Test
    public void aBoundFramePageRendersAgainForALandscapePhoto() {
        List<GalleryFramePagerAdapter.RenderTask> renders = new ArrayList<>();
        // Render tasks go into a list instead of running, so the test can count and inspect them.
        GalleryFramePagerAdapter adapter = new GalleryFramePagerAdapter(renders::add, null, null);
        GalleryFramePagerAdapter.StickerViewHolder holder = framePage(adapter, new FramePage(frame(1), FramePage.FrameType.IMAGE));

        adapter.setLandscapePhoto(true);
        adapter.onBindViewHolder(holder, 0);

        // Two tasks: one from the first bind, one from the rebind after the landscape flag
        // changed, and only the second carries the flag.
        assertEquals(2, renders.size());
        assertTrue(renders.get(1).landscapePhoto);
    }

    @Test
    public void aStickerArrivingJustBeforeARebindStaysOffTheNewPage() throws Exception {
        File stickerFile = folder.newFile("sticker.png");
        Bitmap sticker = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(stickerFile)) {
            sticker.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<GalleryFramePagerAdapter.RenderTask> renders = new ArrayList<>();
        GalleryFramePagerAdapter adapter = new GalleryFramePagerAdapter(renders::add, null, null);
        // The sticker is rendered at 540×720, half the frame's 1080×1440 size.
        StickerRenderInfo info = new StickerRenderInfo(540, 720);
        GalleryFramePagerAdapter.StickerViewHolder holder = framePage(adapter,
                new StickerFramePage(frame(1), info), new FramePage(frame(2), FramePage.FrameType.IMAGE));

        // The sticker's render arrives, then the holder is bound to the next page before the
        // sticker is placed.
        renders.get(0).setRenderedPath(null, stickerFile.getAbsolutePath(), info);
        // Rebinds to page 1 before the looper runs whatever the arriving render posted.
        adapter.onBindViewHolder(holder, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // After idling, the holder must show no sticker entity and keep no sticker page.
        assertNull(holder.motionView.entity);
        assertNull(holder.stickerPage);
    }
}
