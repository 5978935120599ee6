/*
 * Drives a MotionView with hand-made touch events over one custom MotionEntity. Through the
 * callback it checks which entity is selected, that a drag moves the entity's layer by fractions
 * of the view's size, and that turning movement off stops the view from taking touches.
 */
package com.pelvovel.goldcamera.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MotionViewTest {

    /**
     * Down time, event time and meta state are all zero; only the action and position matter to
     * these checks.
     */
    public static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void aTouchOnTheStickerSelectsAndDragsItsLayerAndATouchBesideDeselects() {
        MotionView view = new MotionView(RuntimeEnvironment.getApplication());
        // A fixed 200x200 size is needed because the layer position is asserted as a fraction of
        // it.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);

        // A 400x400 sticker drawn at a quarter: the 100x100 square at the top-left corner.
        MotionEntity sticker = new MotionEntity(new Layer(), 200, 200, true) {
            @Override
            public void drawContent(Canvas canvas, Paint drawingPaint) {
            }

            @Override
            public int getWidth() {
                return 400;
            }

            @Override
            public int getHeight() {
                return 400;
            }
        };
        // With the 400 px content from getWidth and getHeight, this yields the 100 px square the
        // touches below rely on.
        sticker.holyScale = 0.25f;
        float[] corners = {0f, 0f, 400f, 0f, 400f, 400f, 0f, 400f, 0f, 0f};
        // Five x,y pairs: the content's four corners with the first repeated to close the outline.
        // srcPoints must hold at least ten floats or arraycopy throws.
        System.arraycopy(corners, 0, sticker.srcPoints, 0, corners.length);
        List<MotionEntity> selections = new ArrayList<>();
        // A one-element array, so the anonymous callback can change the count through a final
        // reference.
        int[] moves = new int[1];
        view.setMotionViewCallback(new MotionView.MotionViewCallback() {
            @Override
            public void onEntitySelected(MotionEntity entity) {
                selections.add(entity);
            }

            @Override
            public void onEntityDoubleTap(MotionEntity entity) {
            }

            @Override
            public void onMove(MotionEntity entity) {
                moves[0]++;
            }
        });
        view.setEntity(sticker);

        // (50, 50) lies inside the 100x100 square; true means the view consumed the touch.
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50)));
        assertSame(sticker, selections.get(0));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 70, 90));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 70, 90));
        // The layer keeps its place as fractions of the view: 20 and 40 px of 200.
        assertEquals(0.1f, sticker.getLayer().getX(), 1e-6f);
        assertEquals(0.2f, sticker.getLayer().getY(), 1e-6f);
        // One ACTION_MOVE gives one onMove; the ACTION_UP adds none.
        assertEquals(1, moves[0]);

        // Beside the sticker: deselected, and the touch is left to the views below.
        assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 190, 190)));
        // The touch outside reports null to onEntitySelected rather than skipping the callback.
        assertEquals(null, selections.get(1));

        // With movement off the sticker doesn't take touches.
        view.setMovementEnabled(false);
        assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50)));
        // Still two: with movement off, the touch was neither consumed nor reported as a
        // selection.
        assertEquals(2, selections.size());
    }
}
