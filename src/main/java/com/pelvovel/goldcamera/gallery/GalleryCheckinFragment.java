/*
 * Binds the gallery check-in menu to the activity-scoped GalleryCheckinViewModel. onCreateView
 * inflates the layout and looks up the views; onActivityCreated runs afterwards and needs those
 * views. It wires view-model LiveData to the menu controller and widgets, and user input back into
 * the view model. Observers use the fragment as lifecycle owner, so updates reach the views only
 * while it is active. The time-travel switch and the text colors follow the view model's toggle
 * and hide-toggle values.
 */
package com.pelvovel.goldcamera.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.cameraplus.sdk.userevent.TTToggleEvent;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.root.R;

public class GalleryCheckinFragment extends Fragment {
    public CheckinMenuController menuController;
    public GalleryCheckinViewModel viewModel;
    public TextView locationTextView;
    public TextView dateTimeTextView;
    public Switch toggleSwitch;
    public TextView toggleTextView;
    public ImageView timeTravelFeatureDot;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so every request for this class from the same activity returns
        // this instance.
        viewModel = ViewModelProviders.of(getActivity()).get(GalleryCheckinViewModel.class);

        viewModel.getCells().observe(this, cells -> menuController.updateMenu(cells));
        viewModel.getAroundMeName().observe(this, aroundMeName -> menuController.setAroundMeName(aroundMeName));
        viewModel.getAlert().observe(this, alert -> menuController.setAlertBox(alert));
        viewModel.getScreenOrientation().observe(this, orientation -> menuController.setOrientation(orientation, viewModel.getWidth(),
                viewModel.getHeight()));
        // A null visibility value is treated as hidden.
        viewModel.isMenuVisible().observe(this, isVisible -> {
            if (isVisible != null && isVisible) {
                menuController.showMenu(viewModel.isAnimated());
            } else {
                menuController.hideMenu(viewModel.isAnimated());
            }
        });
        viewModel.getScrollPosition().observe(this, scroll -> menuController.setScrollPosition(scroll));

        menuController.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.hideMenu(true);
            }
        });

        menuController.getExitButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // Example: tapping row 3 selects cell index 2, while row 0 selects the global entry
        // instead of a cell.
        menuController.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (position == 0) { // Global/World
                    viewModel.selectGlobal(true);
                } else {
                    viewModel.selectCell(position - 1, true); // Index always starts from -1 compared to views
                }
            }
        });

        menuController.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) { // Only save when the scrolling stops
                    // Saves the first visible item and the pixel offset of its top, which is
                    // negative when that item is partly scrolled out, so the list can be restored
                    // to the same spot. An empty list has no child and saves nothing.
                    View topView = view.getChildAt(0);
                    if (topView != null) {
                        viewModel.setScrollPosition(view.getFirstVisiblePosition(), topView.getTop());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Nothing to do when scroll is actively changing
            }
        });

        viewModel.getLocationText().observe(this, s -> {
            locationTextView.setText(s);
        });
        viewModel.getTimeText().observe(this, s -> dateTimeTextView.setText(s));

        viewModel.shouldUseTimeTravel().observe(this, shouldUseTimeTravel -> {
            toggleSwitch.setChecked(shouldUseTimeTravel);
            updateTextColors();
        });

        viewModel.shouldHideToggle().observe(this, shouldHideToggle -> {
            toggleSwitch.setVisibility(shouldHideToggle ? View.GONE : View.VISIBLE);
            toggleTextView.setVisibility(shouldHideToggle ? View.GONE : View.VISIBLE);
            updateTextColors();
        });

        // setChecked from the toggle observer also reaches this listener when it changes the
        // state. A view-model change is therefore written back once and reported as a toggle event
        // too.
        toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            viewModel.setUseTimeTravel(isChecked);
            GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new TTToggleEvent(isChecked));
        });

        viewModel.isTimeTravelFeatureDotVisible().observe(this, visible -> {
            timeTravelFeatureDot.setVisibility(visible ? View.VISIBLE : View.GONE);
        });

        // Live sticker settings appear only when the app state reports launched, and this is
        // checked once, when the activity is created.
        if(GoldCamera.getInstance().getAppState().isLaunched()){
            menuController.showLiveStickersConfig();
        } else {
            menuController.hideLiveStickersConfig();
        }
    }

    /**
     * Dims both texts when the toggle is hidden or time travel is off. It unboxes both values,
     * which the view model's constructor sets, and is called only from observers registered after
     * viewModel is assigned.
     */
    public final void updateTextColors() {
        int textColor;
        if (viewModel.shouldHideToggle().getValue() || !viewModel.shouldUseTimeTravel().getValue()) {
            textColor = Color.DKGRAY;
        } else {
            textColor = Color.WHITE;
        }

        locationTextView.setTextColor(textColor);
        dateTimeTextView.setTextColor(textColor);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.gallery_checkin_menu, container, false);

        // Created here so the menu controller exists before onActivityCreated attaches listeners
        // to it.
        menuController = new CheckinMenuController(view);

        locationTextView = view.findViewById(R.id.locationTextView);
        dateTimeTextView = view.findViewById(R.id.dateTimeTextView);

        toggleSwitch = view.findViewById(R.id.toggleSwitch);
        toggleTextView = view.findViewById(R.id.toggleTextView);

        timeTravelFeatureDot = view.findViewById(R.id.timeTravelFeatureDot);

        return view;
    }
}
