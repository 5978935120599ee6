/*
 * Holds the pager state shared across the activity: the point of interest, the page list, the
 * current index and page, the orientation with its size, the top margin and the sticker state.
 * Most setters use setValue and must run on the main thread, but setAllPagesProcessed and
 * setMovementEnabled post, so they can be called from other threads and reach observers later. The
 * constructor seeds orientation PORTRAIT, the menu as hidden and movement as enabled, so observers
 * and unboxing readers start with values.
 */
package com.pelvovel.goldcamera.framepager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.util.StringUtils;

import java.util.List;

public class FramePagerViewModel extends ViewModel {
  public MutableLiveData<PointOfInterest> poi = new MutableLiveData<>();

  public MutableLiveData<FramePage> currentPage = new MutableLiveData<>();
  public MutableLiveData<Integer> currentIndex = new MutableLiveData<>();
  public MutableLiveData<Integer> frameTopMargin = new MutableLiveData<>();
  public MutableLiveData<ScreenOrientation> orientation = new MutableLiveData<>();
  public MutableLiveData<List<FramePage>> pages = new MutableLiveData<>();
  public MutableLiveData<Boolean> allPagesProcessed = new MutableLiveData<>();
  public MutableLiveData<Boolean> menuVisible = new MutableLiveData<>();
  public MutableLiveData<Boolean> movementEnabled = new MutableLiveData<>();
  public MutableLiveData<StickerFramePage> stickerMoved = new MutableLiveData<>();
  /**
   * animated, stickerSelected, resetList, width, height and spaceTimeLocation are plain fields
   * that are read on demand, not observed.
   */
  public boolean animated;
  public boolean stickerSelected;
  public boolean resetList;
  public int width, height;
  /**
   * The fragment reads this when a new poi is turned into pages, so it should be set before
   * setPoi.
   */
  public SpaceTimeLocation spaceTimeLocation;

  public LiveData<Boolean> areAllPagesProcessed() {
    return allPagesProcessed;
  }

  public LiveData<Integer> getCurrentIndex() {
    return currentIndex;
  }

  public LiveData<FramePage> getCurrentPage() {
    return currentPage;
  }

  public LiveData<Integer> getFrameTopMargin() {
    return frameTopMargin;
  }

  public int getHeight() {
    return height;
  }

  public LiveData<ScreenOrientation> getOrientation() {
    return orientation;
  }

  public LiveData<List<FramePage>> getPages() {return pages;}

  public LiveData<PointOfInterest> getPoi() {
    return poi;
  }

  public SpaceTimeLocation getSpaceTimeLocation() {
    return spaceTimeLocation;
  }

  public LiveData<StickerFramePage> getStickerMoved() {
    return stickerMoved;
  }

  public int getWidth() {
    return width;
  }

  public boolean isAnimated() {
    return animated;
  }

  public LiveData<Boolean> isMenuVisible() {
    return menuVisible;
  }

  public LiveData<Boolean> isMovementEnabled() {
    return movementEnabled;
  }

  public boolean isResetList() {
    return resetList;
  }

  public boolean isStickerSelected() {
    return stickerSelected;
  }

  public void setAllPagesProcessed(boolean allPagesProcessed) {
    this.allPagesProcessed.postValue(allPagesProcessed);
  }

  public FramePagerViewModel() {
    orientation.setValue(ScreenOrientation.PORTRAIT);
    menuVisible.setValue(false);
    movementEnabled.setValue(true);
  }

  /**
   * Clears animated, so observers jump to the index without animation.
   */
  public void setCurrentIndex(int currentIndex) {
    animated = false;
    this.currentIndex.setValue(currentIndex);
  }

  public void setCurrentIndex(int currentIndex, boolean animated) {
    this.animated = animated;
    this.currentIndex.setValue(currentIndex);
  }

  public void setCurrentPage(FramePage page) {
    this.currentPage.setValue(page);
  }

  public void setFrameTopMargin(int frameTopMargin) {
    this.frameTopMargin.setValue(frameTopMargin);
  }

  public void setMenuVisible(boolean visible) {
    this.menuVisible.setValue(visible);
  }

  public void setMovementEnabled(boolean enabled) {
    this.movementEnabled.postValue(enabled);
  }

  /**
   * Width and height are stored before the orientation is published, so an observer that reads
   * getWidth and getHeight sees the new size.
   */
  public void setOrientation(ScreenOrientation orientation, int width, int height) {
    this.width = width;
    this.height = height;
    this.orientation.setValue(orientation);
  }

  public void setPages(List<FramePage> pages) {
    this.pages.setValue(pages);
  }

  /**
   * resetList becomes true when there was no previous poi or the key changed. It is set before
   * publishing so the page observer can read it, and setting a poi with the same key leaves it
   * false.
   */
  public void setPoi(PointOfInterest poi) {
    PointOfInterest oldPoi = this.poi.getValue();
    this.resetList = oldPoi == null || !StringUtils.equals(oldPoi.getKey(), poi.getKey());
    this.poi.setValue(poi);
  }

  public void setResetList(boolean resetList) {
    this.resetList = resetList;
  }

  public void setSpaceTimeLocation(SpaceTimeLocation spaceTimeLocation) {
    this.spaceTimeLocation = spaceTimeLocation;
  }

  /**
   * Updates with the same instance are dropped by reference, so observers are not notified twice
   * for one sticker, and null after null is dropped too.
   */
  public void setStickerMoved(StickerFramePage sticker) {
    if(this.stickerMoved.getValue() == sticker) {
      return;
    }
    this.stickerMoved.setValue(sticker);
  }

  public void setStickerSelected(boolean stickerSelected) {
    this.stickerSelected = stickerSelected;
  }
}
