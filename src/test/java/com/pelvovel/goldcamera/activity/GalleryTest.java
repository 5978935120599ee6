package com.pelvovel.goldcamera.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.share.ShareDialogFragment;
import com.pelvovel.goldcamera.testutil.FakeMediaStore;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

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

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery as a user meets it, over photos and a video put into the media store: albums,
 * a bucket's grid, the preview pager and its share, edit, delete, video and send-logs actions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public StubServer server;
    public FakeMediaStore store;
    public Uri newest;
    public Uri second;
    public Uri trip;
    public Uri video;

    @Before
    public void setUp() throws Exception {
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

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public ActivityGalleryPreview openPreview() throws InterruptedException {
        ActivityGalleryPreview preview = Robolectric.buildActivity(ActivityGalleryPreview.class).setup().get();
        waitFor(() -> preview.photoAdapter != null && preview.photoAdapter.getViewHolder(0) != null);
        return preview;
    }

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
        waitFor(() -> list.getChildCount() == 2);

        View camera = findTextInChildren(list, R.id.textViewAlbumName, "Camera");
        View trips = findTextInChildren(list, R.id.textViewAlbumName, "Trips");
        assertEquals("(3)", ((TextView) camera.findViewById(R.id.textViewAlbumCount)).getText().toString());
        assertEquals("(1)", ((TextView) trips.findViewById(R.id.textViewAlbumCount)).getText().toString());

        trips.findViewById(R.id.card_view).performClick();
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
        assertEquals(4, preview.photoAdapter.getCount());
        assertEquals(newest.toString(), ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri());

        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        waitFor(() -> pager.getCurrentItem() == 1);

        assertEquals(second.toString(), ImageAlbumsUtils.getInstance().getCurrentImageUri().getUri());
    }

    @Test
    public void shareOffersTheTargetsAndSendsThePhoto() throws Exception {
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
        assertEquals(newest, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(View.GONE, share.rootView.getVisibility());
    }

    @Test
    public void deleteAsksThenRemovesThePhotoFromTheMediaStoreAndThePager() throws Exception {
        ActivityGalleryPreview preview = openPreview();
        preview.galleryFragment.getDeleteButton().performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Image will be deleted.", shadowOf(dialog).getMessage().toString());
        assertEquals(3, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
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
        for (int i = 0; i < 5; i++) {
            sendLogs.performClick();
        }
        waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(preview).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(log);
        assertEquals("content", log.getScheme());
        try (java.io.InputStream in = preview.getContentResolver().openInputStream(log)) {
            assertNotNull(in);
        }
    }
}
