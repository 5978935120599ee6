/*
 * Binds check-in menu cells to recycled list rows, each showing either a pulsing placeholder or a
 * cell's title, optional subtitle and icon. getView reuses each row's ViewHolder from the view tag
 * and cancels any pending Glide load on the icon. It then takes the placeholder branch or the
 * content branch. The content branch undoes each placeholder change (animation, background,
 * visibility) because a recycled row may have shown a placeholder before. update replaces the
 * whole backing list and redraws.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the check-in menu list.
 */
public class CheckinMenuAdapter extends ArrayAdapter<CheckinMenuCell> {

    public Context context;
    /**
     * One animation instance, loaded once from resources and started on every placeholder view of
     * every row.
     */
    public Animation pulseAnimation;

    public CheckinMenuAdapter(@NonNull Context context) {
        // A mutable ArrayList is passed because update calls clear and addAll, which modify the
        // list that ArrayAdapter holds.
        super(context, 0, new ArrayList<>());

        this.context = context;
        this.pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.placeholder_pulse);
    }

    /**
     * Caches a row's child views on the row's tag so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView titleText;
        public TextView distanceText;
        public ImageView icon;
        public View namePlaceholder;
        public View distancePlaceholder;
    }

    /**
     * Clearing first stops an earlier run, so the shared pulse restarts from the beginning on a
     * white background.
     */
    public final void animatePlaceholder(View view) {
        view.clearAnimation();
        view.setBackgroundColor(Color.WHITE);
        view.startAnimation(pulseAnimation);
    }

    @Override
    public @NonNull
    View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.checkin_menu_cell, parent, false);
            holder = new ViewHolder();
            holder.titleText = convertView.findViewById(R.id.nameTextView);
            holder.distanceText = convertView.findViewById(R.id.distanceTextView);
            holder.icon = convertView.findViewById(R.id.iconImageView);
            holder.namePlaceholder = convertView.findViewById(R.id.view_checkinmenu_name);
            holder.distancePlaceholder = convertView.findViewById(R.id.view_checkinmenu_distance);
            convertView.setTag(holder);
        }

        CheckinMenuCell cell = getItem(position);
        // An icon still loading for the row's previous cell must not land on this one.
        Glide.with(context).clear(holder.icon);
        // A null item is drawn the same way as a placeholder cell, and image resource 0 clears the
        // icon.
        if (cell == null || cell.isPlaceholder()) {
            holder.titleText.setText("");
            holder.distanceText.setText("");
            holder.icon.setImageResource(0);

            holder.namePlaceholder.setVisibility(View.VISIBLE);
            holder.distancePlaceholder.setVisibility(View.VISIBLE);

            animatePlaceholder(holder.icon);
            animatePlaceholder(holder.namePlaceholder);
            animatePlaceholder(holder.distancePlaceholder);
        } else {
            holder.icon.clearAnimation();
            // The background is reset here because animatePlaceholder may have turned the icon
            // white on an earlier bind of this row.
            holder.icon.setAlpha(1.0f);
            holder.icon.setBackgroundColor(Color.TRANSPARENT);
            holder.namePlaceholder.clearAnimation();
            holder.namePlaceholder.setVisibility(View.GONE);
            holder.distancePlaceholder.clearAnimation();
            holder.distancePlaceholder.setVisibility(View.GONE);

            holder.titleText.setText(cell.getTitle());
            // A null subtitle hides the distance text instead of leaving an empty line.
            if (cell.getSubtitle() != null) {
                holder.distanceText.setText(cell.getSubtitle());
                holder.distanceText.setVisibility(View.VISIBLE);
            } else {
                holder.distanceText.setVisibility(View.GONE);
            }

            // Partner cells show a bundled drawable centered without cropping, while other cells
            // load the remote icon URL as a bitmap cropped to fill.
            if (cell.isShowPartnerIcon()) {
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.icon.setImageResource(R.drawable.selector_partner);
            } else {
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(context).asBitmap().load(cell.getIconUrl()).into(holder.icon);
            }
        }

        return convertView;
    }

    public void update(List<CheckinMenuCell> cells) {
        clear();
        addAll(cells);
        notifyDataSetChanged();
    }
}
