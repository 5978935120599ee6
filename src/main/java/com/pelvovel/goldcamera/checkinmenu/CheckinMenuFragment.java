/*
 * Connects the activity-scoped CheckinMenuViewModel to a CheckinMenuController. onCreateView
 * inflates the layout and builds the controller. onActivityCreated then needs that controller to
 * subscribe its methods to each LiveData and to send clicks and scroll positions back to the view
 * model. All observers are bound to the fragment's lifecycle.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.root.R;

/**
 * Fragment to handle all the interaction with the check-in menu.
 */
public class CheckinMenuFragment extends Fragment {
    public CheckinMenuViewModel viewModel;
    public CheckinMenuController controller;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so every component that asks the same activity for this class
        // gets the same instance.
        viewModel = ViewModelProviders.of(getActivity()).get(CheckinMenuViewModel.class);
        viewModel.getCells().observe(this, controller::updateMenu);
        viewModel.getAroundMeName().observe(this, controller::setAroundMeName);
        viewModel.getAlert().observe(this, controller::setAlertBox);
        // Width and height are read from the view model at each orientation change; they are not
        // observed themselves.
        viewModel.getScreenOrientation()
                .observe(this, screenOrientation ->
                        controller.setOrientation(screenOrientation, viewModel.getWidth(), viewModel.getHeight()));
        viewModel.isMenuVisible().observe(this, visible -> {
            // A null value counts as hidden.
            if (visible != null && visible) {
                controller.showMenu(viewModel.isAnimated());
            } else {
                controller.hideMenu(viewModel.isAnimated());
            }
        });
        viewModel.getScrollPosition().observe(this, controller::setScrollPosition);

        controller.getExitButton().setOnClickListener(view -> getActivity().finish());

        controller.getCloseButton().setOnClickListener(view -> viewModel.hideMenu(true));

        controller.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the header; other positions are shifted down by one to get the cell
            // index, so position 3 selects cell 2.
            if (position == 0) {
                viewModel.selectGlobal(true);
            } else {
                viewModel.selectCell(position - 1, true);
            }
        });

        controller.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The position is saved only when scrolling stops, as the first visible list
                // position plus the top child's pixel offset, which setScrollPosition later
                // restores. An empty list has no child, so nothing is saved.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    View topChild = view.getChildAt(0);
                    if (topChild != null) {
                        viewModel.setScrollPosition(view.getFirstVisiblePosition(), topChild.getTop());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The exit button and back chevron show only when the app state reports launched.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            this.controller.showLiveStickersConfig();
        } else {
            this.controller.hideLiveStickersConfig();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.checkin_menu, container, false);
        controller = new CheckinMenuController(view);
        return view;
    }
}
