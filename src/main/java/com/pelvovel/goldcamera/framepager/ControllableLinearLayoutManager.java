/*
 * Linear layout manager whose scrolling can be switched off at runtime: each direction check ANDs
 * the superclass answer with a public flag, so a false flag stops scrolling in either orientation.
 */
package com.pelvovel.goldcamera.framepager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ControllableLinearLayoutManager extends LinearLayoutManager {
    /**
     * Starts true; writing it directly or through setScrollable has the same effect.
     */
    public boolean scrollable = true;

    public ControllableLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollHorizontally() {
        return super.canScrollHorizontally() && scrollable;
    }

    @Override
    public boolean canScrollVertically() {
        return super.canScrollVertically() && scrollable;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
