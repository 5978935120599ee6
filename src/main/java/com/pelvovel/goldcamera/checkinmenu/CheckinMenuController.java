/*
 * Wraps the check-in menu views: a list whose header row is the global "around me" entry, an alert
 * box, and close and exit buttons. The header sits at list position 0, so adapter item i is at
 * list position i + 1. Item clicks, updateMenu and the fragment's listener all rely on that shift.
 * showMenu and hideMenu slide the container along X in portrait or along Y in landscape, using the
 * orientation and container size last set by setOrientation.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.alertbox.AlertBox;
import com.pelvovel.goldcamera.root.R;

import app.alert.AlertBoxTapListener;

import java.util.List;

/**
 * Contains all the {@link android.view.View}s for the check-in menu.
 */
public class CheckinMenuController {
    public View menuContainer;
    public ImageView closeButton;
    public ImageButton exitButton;
    public ListView menuListView;
    public TextView globalPoiText;
    public View alertBox;
    public TextView alertTitleText;
    public TextView alertDescriptionText;

    public CheckinMenuAdapter adapter;

    public ScreenOrientation orientation;

    /**
     * Set by setOnItemClickListener; the list's own click handler updates the checked state first
     * and then forwards the click here.
     */
    public AdapterView.OnItemClickListener itemClickListener;

    public CheckinMenuController(View view) {
        this.menuContainer = view.findViewById(R.id.menuContainer);
        this.closeButton = view.findViewById(R.id.closeButton);
        this.exitButton = view.findViewById(R.id.imagebutton_checkinmenu_exit);

        View nearbyHeaderView = LayoutInflater.from(view.getContext()).inflate(R.layout.checkin_menu_header, null);

        // Stays portrait until setOrientation is called.
        this.orientation = ScreenOrientation.PORTRAIT;
        this.menuListView = view.findViewById(R.id.menuListView);
        this.globalPoiText = nearbyHeaderView.findViewById(R.id.globalPoiTextView);
        this.alertBox = view.findViewById(R.id.alertBox);
        this.alertTitleText = view.findViewById(R.id.alertTitleTextView);
        this.alertDescriptionText = view.findViewById(R.id.alertDescriptionTextView);

        this.adapter = new CheckinMenuAdapter(view.getContext());
        this.menuListView.setAdapter(adapter);
        // The header takes list position 0 and is selectable because of the true flag.
        this.menuListView.addHeaderView(nearbyHeaderView, null, true);

        // The header starts selected, and the alert box stays hidden until setAlertBox receives a
        // value.
        this.globalPoiText.setSelected(true);
        this.alertBox.setVisibility(View.GONE);

        this.menuListView.setOnItemClickListener((parent, itemView, position, id) -> {
            // position 0 is the header, so adapter items are shifted by one
            CheckinMenuCell cell = position - 1 >= 0 && position - 1 < adapter.getCount() ? adapter.getItem(position - 1) : null;
            // Taps on placeholder rows, or on rows with no item, are dropped without changing the
            // selection or notifying the listener.
            if (position != 0 && (cell == null || cell.isPlaceholder())) {
                return;
            }
            // Tapping the header selects the global text and unchecks any checked row; tapping a
            // cell checks its row and deselects the header.
            if (position == 0) {
                globalPoiText.setSelected(true);
                int checkedPos = menuListView.getCheckedItemPosition();
                if (checkedPos != ListView.INVALID_POSITION) {
                    menuListView.setItemChecked(menuListView.getCheckedItemPosition(), false);
                }
            } else {
                menuListView.setItemChecked(position, true);
                globalPoiText.setSelected(false);
            }

            if (itemClickListener != null) {
                itemClickListener.onItemClick(parent, itemView, position, id);
            }
        });
    }

    public ImageView getCloseButton() {
        return closeButton;
    }

    public ImageButton getExitButton() {
        return exitButton;
    }

    public ListView getMenuListView() {
        return menuListView;
    }

    /**
     * Hides the UI elements to configure Live Stickers.
     */
    public void hideLiveStickersConfig() {
        exitButton.setVisibility(View.GONE);
        closeButton.setImageResource(R.drawable.cancel_button);
    }

    /**
     * Hides the check-in menu
     *
     * @param animated true if the hide operation should be animated, false otherwise
     */
    public void hideMenu(boolean animated) {
        // Acts only on a visible container, so an invisible or gone one is left as it is. The
        // visibility changes at once, and the animation plays on top of that change.
        if (menuContainer.getVisibility() == View.VISIBLE) {
            menuContainer.setVisibility(View.INVISIBLE);
            if (animated) {
                Animation animation;
                if (orientation.isPortrait()) {
                    animation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.slide_out_left);
                } else {
                    animation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.bottom_down);
                }
                menuContainer.startAnimation(animation);
            } else {
                // Without animation the container is moved off screen: left by its full width in
                // portrait, or down by its layout width in landscape, which setOrientation set to
                // the screen height.
                if (orientation.isPortrait()) {
                    menuContainer.setTranslationX(-menuContainer.getWidth());
                } else {
                    menuContainer.setTranslationY(menuContainer.getLayoutParams().width);
                }
            }
        }
    }

    /**
     * Invalidates the list view causing a refresh in the UI
     */
    public void invalidateViews() {
        this.menuListView.invalidateViews();
    }

    public void setAlertBox(AlertBox alertBox) {
        if (alertBox != null) {
            this.alertTitleText.setText(alertBox.getTitle());
            this.alertTitleText.setTextColor(alertBox.getTitleColor());
            // The alert's icon name is looked up as a drawable in the app package; an unknown name
            // yields 0, which leaves the title without an icon.
            int iconId = this.alertTitleText.getContext().getResources().getIdentifier(alertBox.getIcon(), "drawable", this.alertTitleText.getContext().getPackageName());
            this.alertTitleText.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);

            this.alertDescriptionText.setText(alertBox.getDescription());
            // Tapping the description passes the alert to AlertBoxTapListener.
            this.alertDescriptionText.setOnClickListener(new AlertBoxTapListener(alertBox));
            this.alertBox.setVisibility(View.VISIBLE);
        } else {
            this.alertBox.setVisibility(View.GONE);
        }
    }

    public void setAroundMeName(String aroundMeName) {
        this.globalPoiText.setText(aroundMeName);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        this.menuListView.setOnScrollListener(listener);
    }

    public void setOrientation(ScreenOrientation orientation, int width, int height) {
        this.orientation = orientation;
        if (orientation.isPortrait()) {
            // In portrait the menu takes five sixths of the screen width, so 1080 px gives 900.
            this.menuContainer.getLayoutParams().width = (int) (width * 2.5 / 3.0);
            this.menuContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.menuContainer.setY(0);
        } else {
            // In landscape, width and height are swapped because the container is then rotated. It
            // is pushed down by height / 2.25, so 1920 gives about 853.3.
            this.menuContainer.getLayoutParams().width = height;
            this.menuContainer.getLayoutParams().height = width;
            this.menuContainer.setTranslationY(height / 2.25f);
        }

        this.menuContainer.setRotation(orientation.getAngle());
        if (exitButton.getVisibility() == View.VISIBLE) {
            // The close button gets its own rotation only while the exit button shows: the
            // reverse-portrait angle for LANDSCAPE and the portrait angle otherwise.
            this.closeButton.setRotation(orientation == ScreenOrientation.LANDSCAPE ? ScreenOrientation.REVERSE_PORTRAIT.getAngle() : ScreenOrientation.PORTRAIT.getAngle());
        }
        this.menuContainer.requestLayout();

        // Rebinds the rows after the size change.
        this.adapter.notifyDataSetChanged();
    }

    public void setScrollPosition(ListViewScrollPosition scrollPosition) {
        // Posted so the scroll applies after the list has laid out its rows; the index is used as
        // a list position, with the header included.
        menuListView.post(() -> menuListView.setSelectionFromTop(scrollPosition.getIndex(), scrollPosition.getOffset()));
    }

    /**
     * Shows the UI elements to configure Live Stickers.
     */
    public void showLiveStickersConfig() {
        exitButton.setVisibility(View.VISIBLE);
        closeButton.setImageResource(R.drawable.ic_chevron_left_white_24dp);
    }

    /**
     * Shows the check-in menu
     *
     * @param animated true if the show operation should be animated, false otherwise
     */
    public void showMenu(boolean animated) {
        // Mirrors hideMenu but acts only on an invisible container. The unanimated landscape
        // offset, layout width / 2.25, equals the offset that setOrientation applies, since that
        // width was set to the screen height.
        if (menuContainer.getVisibility() == View.INVISIBLE) {
            menuContainer.setVisibility(View.VISIBLE);
            if (animated) {
                Animation animation;
                if (orientation.isPortrait()) {
                    animation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.slide_in_left);
                } else {
                    animation = AnimationUtils.loadAnimation(menuContainer.getContext(), R.anim.bottom_up);
                }
                menuContainer.startAnimation(animation);
            } else {
                if (orientation.isPortrait()) {
                    menuContainer.setTranslationX(0);
                } else {
                    menuContainer.setTranslationY(menuContainer.getLayoutParams().width / 2.25f);
                }
            }
        }
    }

    /**
     * Updates the menu with the provided cells.
     *
     * @param cells cells for the menu
     */
    public void updateMenu(List<CheckinMenuCell> cells) {
        adapter.update(cells);
        // Only the first selected cell's row, at position i + 1, is checked, and the loop stops
        // there. Earlier rows are unchecked and later rows keep their previous state. With no
        // selected cell, every row is unchecked and the header is selected.
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).isSelected()) {
                globalPoiText.setSelected(false);
                menuListView.setItemChecked(i + 1, true);
                return;
            } else {
                menuListView.setItemChecked(i + 1, false);
            }
        }
        globalPoiText.setSelected(true);
    }
}
