/*
 * Diff callback for pager pages that matches items by FramePage.equals and reports every matched
 * pair as unchanged.
 */
package com.pelvovel.goldcamera.framepager;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class FramePagerDiffCallback extends DiffUtil.Callback {
    public List<FramePage> oldPages;
    public List<FramePage> newPages;


    public FramePagerDiffCallback(List<FramePage> oldPages, List<FramePage> newPages) {
        this.oldPages = oldPages;
        this.newPages = newPages;
    }

    @Override
    public int getOldListSize() {
        return oldPages.size();
    }

    @Override
    public int getNewListSize() {
        return newPages.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldPages.get(oldItemPosition).equals(newPages.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Matched pages are never rebound for content changes by this diff.
        return true;
    }
}
