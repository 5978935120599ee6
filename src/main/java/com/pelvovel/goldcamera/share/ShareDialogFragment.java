/*
 * Builds the share grid hidden and links it to an activity-scoped view model. Each time the model
 * turns visible, the fragment queries the package manager for matching apps and wraps each one in
 * an IntentSharer. It then rebinds the grid and shows the panel. A tap shares through that sharer
 * and hides the model, which hides the panel through the same observer. Activity results, resume
 * and pause are passed on to every sharer from the last load.
 */
package com.pelvovel.goldcamera.share;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The share panel of the gallery preview: while the activity's ShareDialogViewModel is visible it
 * lists the apps that take the system share intent for the item, and a tap sends the item to one
 * of them and closes the panel.
 */
public class ShareDialogFragment extends Fragment {
    /**
     * Icons per grid row.
     */
    public static final int COLUMNS = 4;

    public ShareDialogViewModel viewModel;
    public View rootView;
    public RecyclerView targetsView;
    public TextView emptyTextView;
    /**
     * Replaced by each loadTargets, and the adapter and the lifecycle forwards read whichever list
     * is current. It starts empty, so forwards before the first load reach no sharer.
     */
    public List<IntentSharer> sharers = new ArrayList<>();
    public ShareTargetAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_share_dialog, container, false);
        targetsView = rootView.findViewById(R.id.shareTargetsRecyclerView);
        emptyTextView = rootView.findViewById(R.id.shareEmptyTextView);

        adapter = new ShareTargetAdapter();
        targetsView.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        targetsView.setAdapter(adapter);
        // The panel starts hidden, and only the visibility observer shows it.
        rootView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so this fragment shares one instance with the code that calls
        // show() and hide().
        viewModel = ViewModelProviders.of(requireActivity()).get(ShareDialogViewModel.class);
        viewModel.isVisible().observe(getViewLifecycleOwner(), visible -> {
            // A null value is treated like false.
            if (visible != null && visible) {
                // Targets are reloaded on every show, since the item and its media type may differ
                // from the last time.
                loadTargets();
                rootView.setVisibility(View.VISIBLE);
            } else {
                rootView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The apps that answer the share intent for the item now in the view model.
     */
    public void loadTargets() {
        PackageManager packageManager = requireContext().getPackageManager();
        Intent intent = IntentSharer.createShareIntent(viewModel.getPhoto(), viewModel.getMessage(), viewModel.getMediaType());
        // Flag 0 returns every activity matching the intent's action and MIME type; the list may
        // be empty.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        // A fresh list replaces the old one, and notifyDataSetChanged below rebinds every row from
        // it.
        sharers = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            sharers.add(new IntentSharer(resolveInfo, packageManager));
        }
        adapter.notifyDataSetChanged();
        // The empty text shows only when no app answered the intent.
        emptyTextView.setVisibility(sharers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void onTargetClicked(Sharer sharer) {
        sharer.share(requireActivity(), viewModel.getPhoto(), viewModel.getMessage(), viewModel.getMediaType());
        // Hiding the model makes the observer hide the panel.
        viewModel.hide();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every sharer receives every result, with no filtering by requestCode here.
        for (Sharer sharer : sharers) {
            sharer.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards go only to the sharers from the most recent load.
        for (Sharer sharer : sharers) {
            sharer.onResume(getContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (Sharer sharer : sharers) {
            sharer.onPause(getContext());
        }
    }

    public class ShareTargetAdapter extends RecyclerView.Adapter<ShareTargetViewHolder> {
        @NonNull
        @Override
        public ShareTargetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_target, parent, false);
            return new ShareTargetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ShareTargetViewHolder holder, int position) {
            // position indexes the current sharers list, and getItemCount sizes that same list.
            IntentSharer sharer = sharers.get(position);
            holder.iconView.setImageDrawable(sharer.icon);
            holder.labelView.setText(sharer.label);
            // Holders are recycled, so the listener is set again on every bind to capture this
            // row's sharer.
            holder.itemView.setOnClickListener(v -> onTargetClicked(sharer));
        }

        @Override
        public int getItemCount() {
            return sharers.size();
        }
    }

    /**
     * Finds the icon and label views once per holder, so binding does not search again.
     */
    public static class ShareTargetViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView labelView;

        public ShareTargetViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.shareTargetIcon);
            labelView = itemView.findViewById(R.id.shareTargetLabel);
        }
    }
}
