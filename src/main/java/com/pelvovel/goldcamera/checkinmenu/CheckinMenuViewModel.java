/*
 * Holds the state of a check-in menu for its observers: the cells built from a check-in's points
 * of interest, the selected cell, the around-me name, menu visibility, alerts, orientation and
 * scroll position. updateCheckin rebuilds the cell list and a separate global cell. It keeps a
 * prior selection when a new cell has the same title and subtitle, and otherwise selects the
 * global cell. selectCell and selectGlobal mark at most one cell and reset the rest, while
 * showPlaceholders and clearCheckin add or drop six trailing placeholder cells.
 */
package com.pelvovel.goldcamera.checkinmenu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.goldcamera.alertbox.AlertBox;

import java.util.ArrayList;
import java.util.List;

public class CheckinMenuViewModel extends ViewModel {
    public MutableLiveData<List<CheckinMenuCell>> cells = new MutableLiveData<>();
    public MutableLiveData<CheckinMenuCell> selectedCell = new MutableLiveData<>();
    public MutableLiveData<String> aroundMeName = new MutableLiveData<>();
    public MutableLiveData<Boolean> menuVisible = new MutableLiveData<>();
    public MutableLiveData<AlertBox> alert = new MutableLiveData<>();
    public MutableLiveData<ScreenOrientation> screenOrientation = new MutableLiveData<>();
    public MutableLiveData<ListViewScrollPosition> scrollPosition = new MutableLiveData<>();
    public int width;
    public int height;
    /**
     * True when the latest selection came from the user; programmatic selections set it to false.
     */
    public boolean userSelected;
    public boolean selectionHandled;
    public boolean animated;
    /**
     * When true, updateCheckin appends six placeholder cells after the real ones.
     */
    public boolean placeholdersShown;
    /**
     * Cell for the check-in as a whole, rebuilt by each updateCheckin and cleared by clearCheckin.
     */
    public CheckinMenuCell globalCell;
    /**
     * Last list posted to cells by updateCheckin, showPlaceholders or clearCheckin;
     * showPlaceholders copies from this rather than from cells.
     */
    public List<CheckinMenuCell> checkinCells;

    /**
     * Seeding the scroll position here keeps setScrollPosition from reading a null value, since it
     * never checks for one.
     */
    public CheckinMenuViewModel() {
        scrollPosition.setValue(new ListViewScrollPosition());
        menuVisible.setValue(false);
    }

    public void clearCheckin() {
        // Resetting the flag lets a later showPlaceholders append again, and the empty list means
        // those six placeholders become the whole list.
        placeholdersShown = false;
        checkinCells = new ArrayList<>();
        cells.postValue(new ArrayList<>());
        globalCell = null;
        selectedCell.postValue(null);
    }

    public LiveData<AlertBox> getAlert() {
        return alert;
    }

    public LiveData<String> getAroundMeName() {
        return aroundMeName;
    }

    public LiveData<List<CheckinMenuCell>> getCells() {
        return cells;
    }

    public int getHeight() {
        return height;
    }

    public LiveData<ScreenOrientation> getScreenOrientation() {
        return screenOrientation;
    }

    public LiveData<ListViewScrollPosition> getScrollPosition() {
        return scrollPosition;
    }

    public LiveData<CheckinMenuCell> getSelectedCell() {
        return selectedCell;
    }

    public int getWidth() {
        return width;
    }

    public boolean hasSelectionBeenHandled() {
        return selectionHandled;
    }

    public void hideMenu(boolean animated) {
        this.animated = animated;
        menuVisible.setValue(false);
    }

    public boolean isAnimated() {
        return animated;
    }

    public LiveData<Boolean> isMenuVisible() {
        return menuVisible;
    }

    public boolean isUserSelected() {
        return userSelected;
    }

    public void selectCell(int position, boolean userSelected) {
        // Bounds are checked against the value cells currently holds; a list handed to postValue
        // is only seen here once that post has been delivered.
        if (cells.getValue() == null || position < 0 ||
            position >= cells.getValue().size())
        {
            // Can't select invalid position
            return;
        }

        this.userSelected = userSelected;

        // A user selection is marked unhandled so an observer can act on it; programmatic
        // selections leave the flag as it was.
        if (userSelected) {
            selectionHandled = false;
        }

        CheckinMenuCell selected = cells.getValue().get(position);

        for (CheckinMenuCell cell : cells.getValue()) {
            // Cells are compared by identity, so every other cell, placeholders included, is
            // reset.
            if (cell == selected) {
                cell.markPartnerSelected();
            } else {
                cell.reset();
            }
        }

        // Reposting the same list instance makes observers redraw the changed marks.
        cells.postValue(cells.getValue());
        selectedCell.postValue(cells.getValue().get(position));
    }

    public void selectGlobal(boolean userSelected) {
        // Does nothing before the first updateCheckin or after clearCheckin, when there is no
        // global cell.
        if (globalCell != null) {
            this.userSelected = userSelected;

            if (userSelected) {
                selectionHandled = false;
            }

            if (cells.getValue() != null) {
                // Reset all cells when selecting the global cell
                for (CheckinMenuCell cell : cells.getValue()) {
                    cell.reset();
                }
            }

            cells.postValue(cells.getValue());
            selectedCell.postValue(globalCell);
        }
    }

    public void setAlert(AlertBox message) {
        alert.setValue(message);
    }

    public void setScreenOrientation(ScreenOrientation orientation,
                                     int width, int height)
    {
        // Width and height are stored before setValue notifies observers, so observers that read
        // getWidth or getHeight get the new size.
        this.width = width;
        this.height = height;
        screenOrientation.setValue(orientation);
    }

    public void setScrollPosition(int index, int offset) {
        ListViewScrollPosition scroll = scrollPosition.getValue();

        // The shared position object is changed in place and posted only on a real change: going
        // from (3, 0) to (3, 0) posts nothing, while going to (3, 12) posts.
        if (scroll.getIndex() != index || scroll.getOffset() != offset) {
            scroll.setIndex(index);
            scroll.setOffset(offset);
            scrollPosition.postValue(scrollPosition.getValue());
        }
    }

    public void setSelectionHandled(boolean handled) {
        selectionHandled = handled;
    }

    public void showMenu(boolean animated) {
        this.animated = animated;
        menuVisible.setValue(true);
    }

    public void showPlaceholders() {
        final int PLACEHOLDER_COUNT = 6;

        // Later calls do nothing until clearCheckin or updateCheckin resets the flag.
        if (placeholdersShown) {
            // Don't need to show placeholders if we're already showing them
            return;
        }

        placeholdersShown = true;

        // With no cells built yet, only the flag is set, and the next updateCheckin adds the
        // placeholders.
        if (checkinCells != null) {
            // Append placeholder cells to the current cells
            List<CheckinMenuCell> cells = new ArrayList<>(checkinCells);

            for (int i = 0; i < PLACEHOLDER_COUNT; i++) {
                cells.add(new CheckinMenuCell());
            }

            checkinCells = cells;
            this.cells.postValue(checkinCells);
        }
    }

    public void updateCheckin(Checkin checkin, boolean hasDeepArLicense) {
        if (checkin == null) {
            // Can't update checkin to a null checkin
            return;
        }

        // Get currently selected cell
        CheckinMenuCell currentSelection = selectedCell.getValue();

        boolean newCellSelected = false;

        List<CheckinMenuCell> cells = new ArrayList<>();
        for (PointOfInterest poi : checkin.getPois()) {
            CheckinMenuCell cell = null;

            // Without the licence, a point of interest is dropped if any of its frames has type
            // "deep_ar".
            if (!hasDeepArLicense) {
                boolean containsDeepAr = false;

                for (FrameInfo frameInfo : poi.getFrameInfoList()) {
                    if (frameInfo.getFrameType().equals("deep_ar")) {
                        containsDeepAr = true;
                        break;
                    }
                }

                if (!containsDeepAr) {
                    cell = new CheckinMenuCell(poi);
                }
            } else {
                cell = new CheckinMenuCell(poi);
            }

            if (cell != null) {
                // Add cell to array of all cells
                cells.add(cell);

                // A new cell that has the same title and subtitle as the old selection takes over
                // the selection, and no fallback to the global cell happens.
                if (currentSelection != null &&
                    StringUtils.equals(currentSelection.getTitle(), cell.getTitle()) &&
                    StringUtils.equals(currentSelection.getSubtitle(), cell.getSubtitle()))
                {
                    // Previously selected cell was updated, so mark it
                    // as the currently selected cell
                    currentSelection = cell;
                    newCellSelected = true;

                    cell.markPartnerSelected();
                }
            }
        }

        // Create global cell
        PointOfInterest globalPoi = new PointOfInterest();
        // The global cell wraps a fresh point of interest named after the around-me area and
        // holding the check-in's global frames.
        globalPoi.setName(checkin.getAroundMeName());
        globalPoi.setFrameInfoList(checkin.getGlobalFrameInfoList());
        globalCell = new CheckinMenuCell(globalPoi);

        // Placeholders go after all the real cells.
        if (placeholdersShown) {
            // Create placeholders
            final int PLACEHOLDER_COUNT = 6;

            for (int i = 0; i < PLACEHOLDER_COUNT; i++) {
                cells.add(new CheckinMenuCell());
            }
        }

        checkinCells = cells;

        // Post our prepared data to observers
        aroundMeName.postValue(checkin.getAroundMeName());
        this.cells.postValue(checkinCells);

        // Select global cell if we didn't find one
        if (!newCellSelected) {
            // The fallback counts as a programmatic selection; selectionHandled is left unchanged.
            userSelected = false;
            selectedCell.postValue(globalCell);
        }
    }

    public void updateCheckin(Checkin checkin,
                              boolean hasDeepArLicense,
                              boolean placeholdersShown)
    {
        if (checkin != null) {
            // The flag is updated only for a non-null check-in, so a null call changes nothing.
            this.placeholdersShown = placeholdersShown;
            updateCheckin(checkin, hasDeepArLicense);
        }
    }
}
