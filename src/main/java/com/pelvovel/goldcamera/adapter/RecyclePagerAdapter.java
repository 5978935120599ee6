package com.pelvovel.goldcamera.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A PagerAdapter that works with view holders like a RecyclerView adapter: pages the pager drops
 * are kept and bound again for the next position it asks for.
 *
 * Every page is reported as changed, so notifyDataSetChanged rebinds all pages that are shown.
 */
public abstract class RecyclePagerAdapter<VH extends RecyclePagerAdapter.ViewHolder> extends PagerAdapter {

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public final Deque<VH> recycledHolders = new ArrayDeque<>();
    public final SparseArray<VH> boundHolders = new SparseArray<>();

    @NonNull
    public abstract VH onCreateViewHolder(@NonNull ViewGroup parent);

    public abstract void onBindViewHolder(VH holder, int position);

    /**
     * Called when a page leaves the pager, before its holder is kept for reuse.
     */
    public void onRecycleViewHolder(@NonNull VH holder) {
    }

    /**
     * The holder bound at this position, or null when the pager holds no page for it.
     */
    public VH getViewHolder(int position) {
        return boundHolders.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        VH holder = recycledHolders.poll();
        if (holder == null) {
            holder = onCreateViewHolder(container);
        }
        boundHolders.put(position, holder);
        container.addView(holder.itemView);
        onBindViewHolder(holder, position);
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        VH holder = (VH) object;
        container.removeView(holder.itemView);
        if (boundHolders.get(position) == holder) {
            boundHolders.remove(position);
        }
        onRecycleViewHolder(holder);
        recycledHolders.push(holder);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((ViewHolder) object).itemView == view;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
