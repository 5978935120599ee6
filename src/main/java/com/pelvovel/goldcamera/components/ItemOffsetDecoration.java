/*
 * Spaces RecyclerView items by giving each one the same inset on all four sides.
 */
package com.pelvovel.goldcamera.components;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The same offset, in pixels, on every side of every item.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
    public final int itemOffset;

    public ItemOffsetDecoration(int itemOffset) {
        this.itemOffset = itemOffset;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // This overwrites whatever super set. Neighbours each add their own inset, so an offset of
        // 8 leaves 16 px between items and 8 px at the outer edges.
        outRect.set(itemOffset, itemOffset, itemOffset, itemOffset);
    }
}
