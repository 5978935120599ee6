package com.pelvovel.goldcamera.components;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewTest {

    public static ZoomImageView layOut(ImageView.ScaleType scaleType) {
        ZoomImageView view = new ZoomImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.setScaleType(scaleType);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        return view;
    }

    @Test
    public void zoomedRectFollowsZoomAndFocusAndStopsAtTheImageEdges() {
        // A 200x100 image in a 100x100 view: FIT_CENTER shows it whole at zoom 1.
        ZoomImageView view = layOut(ImageView.ScaleType.FIT_CENTER);
        assertEquals(new RectF(0f, 0f, 1f, 1f), view.getZoomedRect());

        // Zoom 2 shows half the width around the focus.
        view.setZoom(2f, 0.5f, 0.5f);
        assertEquals(new RectF(0.25f, 0f, 0.75f, 1f), view.getZoomedRect());
        assertEquals(2f, view.getCurrentZoom(), 0f);

        // A focus past the edge stops with the image's edge at the view's edge.
        view.setZoom(2f, 0f, 0.5f);
        assertEquals(new RectF(0f, 0f, 0.5f, 1f), view.getZoomedRect());

        // CENTER_CROP fills the view at zoom 1, showing the middle half.
        ZoomImageView cropped = layOut(ImageView.ScaleType.CENTER_CROP);
        assertEquals(new RectF(0.25f, 0f, 0.75f, 1f), cropped.getZoomedRect());
    }
}
