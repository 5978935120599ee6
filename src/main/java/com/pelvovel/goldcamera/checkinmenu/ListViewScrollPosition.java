/*
 * Mutable index and offset pair that CheckinMenuViewModel changes in place and reposts as the
 * list's scroll position.
 */
package com.pelvovel.goldcamera.checkinmenu;

public class ListViewScrollPosition {
    public int index;
    public int offset;

    public int getIndex() {
        return this.index;
    }

    public int getOffset() {
        return this.offset;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
