/*
 * Shows the frames for the current point of interest as a pager in a RecyclerView, with check-in
 * menu pages at both ends and a wrap-around copy at each end so that swiping loops. State is
 * shared through the activity-scoped FramePagerViewModel. A new poi becomes a page list through
 * the frame loader, index changes scroll the list, and scrolling writes the index, menu visibility
 * and swipe events back. onCreateView builds the views and the adapter, and onActivityCreated,
 * which runs after it, wires the view models, listeners and observers and seeds a four-page
 * placeholder list. While a menu page is on screen in landscape, two mask views are resized to
 * follow it.
 */
package com.pelvovel.goldcamera.framepager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.userevent.SwipeEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class FramePagerFragment extends Fragment {
  public View rootView;
  public RecyclerView recyclerView;
  public FramePagerAdapter adapter;
  public ControllableLinearLayoutManager layoutManager;
  public FrameRenderer frameRenderer;
  public FrameCacheRepository frameCacheRepository;
  public StickerCacheRepository stickerCacheRepository;
  public FramePagerViewModel viewModel;
  public CheckinMenuViewModel checkinMenuViewModel;

  /**
   * Shared MENU and EMPTY page instances that are reused in every page list, so the pages around
   * the frames keep the same identity across list updates.
   */
  public FramePage leadingMenuPage, spacerPage, trailingMenuPage;
  /**
   * Adapter index of the page being shown; it starts at 2, the spacer page, and the loop jump
   * keeps it off the wrap-around copies at 0 and at the last index.
   */
  public int currentPosition;

  public int firstVisiblePosition, lastVisiblePosition;
  /**
   * Whether the first or last partly visible item is a menu page; the menu counts as visible when
   * either one is.
   */
  public boolean firstItemIsMenu, lastItemIsMenu;
  public boolean menuVisible;

  /**
   * topMaskHeight and bottomMaskHeight hold the heights last applied to the masks, so the scroll
   * listener can skip layouts when nothing changes.
   */
  public int frameTopMargin, topMaskHeight, bottomMaskHeight;
  public View topMask, bottomMask, cameraSpace;

  public UserEventReporter userEventReporter;

  public interface OnFramePageChangeListener {
    void onChange(FramePage framePage, int index);
  }

  /**
   * Scrolling is allowed only while no sticker is selected and movement is enabled;
   * movementEnabled is given a value in the view model constructor before this unboxes it.
   */
  public static void updateScrollable(FramePagerFragment fragment) {
    fragment.layoutManager.setScrollable(!fragment.viewModel.isStickerSelected() && fragment.viewModel.isMovementEnabled().getValue());
  }

  public FramePagerFragment() {
  }

  /**
   * Builds the controller for a check-in menu view when the adapter asks for one. The close button
   * and the check-in button both animate to index 2, the spacer after the leading menu. The list
   * offset is saved when scrolling stops and is replayed to the controller by the scroll position
   * observer, so a menu built later resumes at the last saved offset.
   */
  public final CheckinMenuController createCheckinMenu(View menuView, View checkinButton) {
    CheckinMenuController controller = new CheckinMenuController(menuView);

    controller.getCloseButton().setOnClickListener(view -> {
      recyclerView.smoothScrollToPosition(2);
      this.viewModel.setCurrentIndex(2, true);
    });

    controller.getExitButton().setOnClickListener(v -> getActivity().finish());

    controller.setOnItemClickListener((parent, view, position, id) -> {
      // The first row is the global entry, the rest map to cells
      if(position == 0) {
        checkinMenuViewModel.selectGlobal(true);
      } else {
        checkinMenuViewModel.selectCell(position - 1, true);
      }
    });

    controller.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          // getChildAt(0) is null when the list has no rows, so no position is saved in that case.
          View topChild = view.getChildAt(0);
          if(topChild != null) {
            checkinMenuViewModel.setScrollPosition(view.getFirstVisiblePosition(), topChild.getTop());
          }
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
    });

    // The cell, name and alert observers live for the activity's lifecycle, while the scroll
    // position observer ends with this fragment.
    checkinMenuViewModel.getCells().observe(getActivity(), controller::updateMenu);
    checkinMenuViewModel.getAroundMeName().observe(getActivity(), controller::setAroundMeName);
    checkinMenuViewModel.getAlert().observe(getActivity(), controller::setAlertBox);
    checkinMenuViewModel.getScrollPosition().observe(this, p -> controller.setScrollPosition(p));

    checkinButton.setOnClickListener(view -> {
      recyclerView.smoothScrollToPosition(2);
      viewModel.setCurrentIndex(2, true);
    });

    // Live sticker settings are shown only once the app state reports that it is launched.
    if(GoldCamera.getInstance().getAppState().isLaunched()) {
      controller.showLiveStickersConfig();
    } else {
      controller.hideLiveStickersConfig();
    }

    return controller;
  }

  /**
   * Supplies rendered paths for a page. Cached filter and sticker results are used directly;
   * otherwise a FrameRenderTask is queued and its result is applied only on success. A frame with
   * no image or sticker file takes the cached branch and gets whatever the caches return.
   */
  public final void renderPage(FramePagerAdapter.RenderTask task) {
    String filterPath = frameCacheRepository.getRenderedImageCachePath(task.getFrame(), task.getScreenOrientation());
    String stickerPath = stickerCacheRepository.getStickerCachePath(task.getFrame());
    StickerRenderInfo srInfo = stickerCacheRepository.getStickerRenderInfo(task.getFrame());

    // Render only when a needed cached result is missing
    if((task.getFrame().getImageFile() != null && filterPath == null) ||
        (task.getFrame().getStickerFile() != null && (stickerPath == null || srInfo == null))) {
      FrameRenderTask renderTask = new FrameRenderTask(task.getFrame(), task.getScreenOrientation(), true, false, null);
      // The result is observed with this fragment's lifecycle; a null or failed result leaves the
      // task without paths.
      renderTask.getResult().observe(this, result -> {
        if(result != null && result.isSuccess()) {
          task.setRenderedPath(result.getFilterPath(), result.getStickerPath(), result.getStickerRenderInfo());
        }
      });
      frameRenderer.add(renderTask);
    } else {
      task.setRenderedPath(filterPath, stickerPath, srInfo);
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Both view models are scoped to the activity, so this fragment shares their state with the
    // rest of the activity.
    viewModel = ViewModelProviders.of(getActivity()).get(FramePagerViewModel.class);
    checkinMenuViewModel = ViewModelProviders.of(getActivity()).get(CheckinMenuViewModel.class);

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if(adapter.getItemCount() > 2) {
          int firstPos = layoutManager.findFirstVisibleItemPosition();
          int lastPos = layoutManager.findLastVisibleItemPosition();

          // Visible positions are cached, so the page type is looked up only when the edge item
          // changes.
          if(firstPos != RecyclerView.NO_POSITION && firstPos != firstVisiblePosition) {
            firstVisiblePosition = firstPos;
            FramePage page = adapter.get(firstPos);
            firstItemIsMenu = page.getFrameType() == FramePage.FrameType.MENU;
          }
          if(lastPos != RecyclerView.NO_POSITION && lastPos != lastVisiblePosition) {
            lastVisiblePosition = lastPos;
            FramePage page = adapter.get(lastPos);
            lastItemIsMenu = page.getFrameType() == FramePage.FrameType.MENU;
          }

          // The view model is told only when menu visibility flips, not on every scroll.
          if(menuVisible != (firstItemIsMenu || lastItemIsMenu)) {
            menuVisible = firstItemIsMenu || lastItemIsMenu;
            viewModel.setMenuVisible(menuVisible);
            if(menuVisible) {
              Timber.d("Menu visible");
            } else {
              Timber.d("Menu gone");
            }
          }

          // Only a fully visible item counts as the current page, so a half-swiped page does not
          // change the index.
          int position = layoutManager.findFirstCompletelyVisibleItemPosition();
          if(position != RecyclerView.NO_POSITION && position != currentPosition) {
            Timber.d("Scrolled to %d", position);
            // The first and last items are copies, jump to their real counterparts to loop endlessly
            if (position == 0) {
              Timber.d("Looped from 0");
              // With loader frames A and B the list is [B, L, S, A, B, T] with 6 items: reaching
              // 0, the copy of B, jumps to 4, the real B, and reaching 5, T, jumps to 1, L.
              currentPosition = adapter.getItemCount() - 2;
              recyclerView.scrollToPosition(currentPosition);
            } else if (position == adapter.getItemCount() - 1) {
              Timber.d("Looped from end");
              position = 1;
              currentPosition = position;
              recyclerView.scrollToPosition(currentPosition);
            } else {
              currentPosition = position;
            }

            // setCurrentIndex clears the animated flag, and because currentPosition already
            // matches, the index observer only updates the current page and does not scroll again.
            viewModel.setCurrentIndex(currentPosition);
            userEventReporter.reportEvent(new SwipeEvent());
          }

          // Room below the frame area: the root height minus the top margin and the camera space.
          int maxBottomHeight = rootView.getHeight() - frameTopMargin - cameraSpace.getHeight();

          ScreenOrientation orientation = viewModel.getOrientation().getValue();

          // The menu view whose edge drives the masks is child 0 when the first item is a menu,
          // and otherwise child 1, the next item in.
          if(menuVisible) {
            View firstVisibleView = null;
            if(firstItemIsMenu) {
              firstVisibleView = recyclerView.getChildAt(0);
            } else if(recyclerView.getChildCount() > 1) {
              firstVisibleView = recyclerView.getChildAt(1);
            }

            if(firstVisibleView == null) {
              return;
            }

            // Heights start at 1, not 0; in portrait they stay at 1, so the masks are minimal
            // while the menu shows.
            int newTopMaskHeight = 1, newBottomMaskHeight = 1;

            if(orientation != null && !orientation.isPortrait()) {
              int topScroll = firstVisibleView.getTop();

              // Example: a menu top at 120 px gives a 120 px top mask, capped at frameTopMargin. A
              // top at -300 px gives a 300 px bottom mask, capped at maxBottomHeight. A top of
              // exactly 0 yields 0, which is raised to 1.
              if(topScroll > 0) {
                newTopMaskHeight = topScroll;
              } else {
                newBottomMaskHeight = topScroll * -1;
              }
            }

            if(newTopMaskHeight > frameTopMargin) {
              newTopMaskHeight = frameTopMargin;
            }

            if(newBottomMaskHeight < 1) {
              newBottomMaskHeight = 1;
            } else if(newBottomMaskHeight > maxBottomHeight) {
              newBottomMaskHeight = maxBottomHeight;
            }

            // Unchanged heights return early, so layout is not requested on every scroll frame.
            if(topMaskHeight == newTopMaskHeight && bottomMaskHeight == newBottomMaskHeight) {
              return;
            }

            topMaskHeight = newTopMaskHeight;
            bottomMaskHeight = newBottomMaskHeight;
          } else if(!orientation.isPortrait() && frameTopMargin > 0) {
            if(topMaskHeight != frameTopMargin || bottomMaskHeight != maxBottomHeight) {
              topMaskHeight = frameTopMargin;
              bottomMaskHeight = maxBottomHeight;
            } else {
              return;
            }
          } else if(orientation.isPortrait() && frameTopMargin > 0) {
            // In portrait the masks shrink back to 1 only if they were larger, and otherwise
            // nothing is relaid out.
            if(topMaskHeight > 1 || bottomMaskHeight > 1) {
              topMaskHeight = 1;
              bottomMaskHeight = 1;
            } else {
              return;
            }
          } else {
            // Without a menu and without a positive frame top margin, the masks are left alone.
            return;
          }

          topMask.getLayoutParams().height = topMaskHeight;
          bottomMask.getLayoutParams().height = bottomMaskHeight;

          // Changing layout params alone does not trigger a layout pass, so the root is asked for
          // one.
          rootView.requestLayout();
        }
      }
    });

    // Placeholder list of EMPTY, MENU, EMPTY, MENU, the same shape that a poi with no frames
    // produces below, with the spacer at index 2 shown first.
    leadingMenuPage = new FramePage(null, FramePage.FrameType.MENU);
    spacerPage = new FramePage(null, FramePage.FrameType.EMPTY);
    trailingMenuPage = new FramePage(null, FramePage.FrameType.MENU);
    FramePage tailingPage = new FramePage(null, FramePage.FrameType.EMPTY);

    List<FramePage> initialPages = new ArrayList<>(3);
    initialPages.add(tailingPage);
    initialPages.add(leadingMenuPage);
    initialPages.add(spacerPage);
    initialPages.add(trailingMenuPage);

    adapter.updatePages(initialPages);
    currentPosition = 2;
    viewModel.setCurrentIndex(currentPosition);
    recyclerView.scrollToPosition(currentPosition);

    CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
    FrameLoader frameLoader = platform.getFrameLoader();
    frameCacheRepository = platform.getFrameCacheRepository();
    stickerCacheRepository = platform.getStickerCacheRepository();

    FramePageLoader framePageLoader = new FramePageLoader(frameLoader, frameCacheRepository, stickerCacheRepository, frameRenderer);

    // Null values are ignored, so only real processing states reach the view model.
    framePageLoader.areAllPagesProcessed().observe(this, value -> {
      if(value != null) {
        viewModel.setAllPagesProcessed(value);
      }
    });

    // Each new poi swaps in a new page source, and switchMap stops listening to the previous one.
    // A poi whose first frame info has type deep_ar becomes AR pages built straight from its infos
    // and posted to a fresh LiveData. Any other poi, including one with no frame infos, goes to
    // the loader with the current orientation and the location stored in the view model.
    Transformations.switchMap(viewModel.getPoi(), poi -> {
      if(poi.getFrameInfoList().size() > 0 && poi.getFrameInfoList().get(0).getFrameType().equals("deep_ar")) {
        List<FramePage> framePages = new ArrayList<>();

        for(FrameInfo info : poi.getFrameInfoList()) {
          framePages.add(new FramePage(new Frame(info), FramePage.FrameType.AR));
        }

        MutableLiveData<List<FramePage>> value = new MutableLiveData<>();
        value.postValue(framePages);
        return value;
      }

      return framePageLoader.loadFramePages(poi, viewModel.getOrientation().getValue(), viewModel.getSpaceTimeLocation(), false);
    }).observe(this, pages -> {
      if (pages != null) {
        // The list is edited in place into [last frame copy, leading menu, spacer, frames...,
        // trailing menu]; with no frames it becomes [spacer, menu, spacer, menu].
        pages.add(0, leadingMenuPage);
        pages.add(1, spacerPage);

        // Wrap around: a copy of the last page goes in front, a menu page at the end
        pages.add(0, pages.get(pages.size() - 1));
        pages.add(trailingMenuPage);

        // A changed poi key forces one full adapter refresh; updates for the same poi use the
        // normal update.
        if (viewModel.isResetList()) {
          viewModel.setResetList(false);
          adapter.forceUpdatePages(pages);
        } else {
          adapter.updatePages(pages);
        }

        // Publishing the pages also fires the pages observer below, which hands the same list to
        // updatePages again.
        viewModel.setPages(pages);
      }
    });

    viewModel.getPages().observe(this, pages -> adapter.updatePages(pages));

    // Maps the wrap-around indexes to their real pages as the scroll listener does. It scrolls
    // only if the position changes, with animation when the index was set as animated, and then
    // publishes the page at that index.
    viewModel.getCurrentIndex().observe(this, index -> {
      if (index != null) {
        if (index == 0) {
          index = adapter.getItemCount() - 2;
        } else if (index == adapter.getItemCount() - 1) {
          index = 1;
        }
        if (currentPosition != index) {
          currentPosition = index;
          if (viewModel.isAnimated()) {
            recyclerView.smoothScrollToPosition(currentPosition);
          } else {
            recyclerView.scrollToPosition(currentPosition);
          }
        }

        if (index > 0 && index < adapter.getItemCount() - 1) {
          FramePage page = adapter.get(index);
          viewModel.setCurrentPage(page);
        } else {
          viewModel.setCurrentPage(null);
        }
      }
    });

    viewModel.getOrientation().observe(this, orientation -> {
      if (orientation != null) {
        // Portrait pages horizontally and landscape pages vertically; reverse landscape also
        // reverses the order. A fresh layout manager starts at the top, so the adapter is
        // reattached, keeping its view holders and their menus, and currentPosition restored. The
        // scroll listener reads the field, so it uses the new manager, which keeps the scroll lock.
        int layoutOrientation = orientation.isPortrait() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
        boolean reversed = orientation == ScreenOrientation.REVERSE_LANDSCAPE;

        layoutManager = new ControllableLinearLayoutManager(getContext(), layoutOrientation, reversed);
        updateScrollable(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.swapAdapter(adapter, false);
        adapter.setOrientation(orientation, viewModel.getWidth(), viewModel.getHeight());
        recyclerView.scrollToPosition(currentPosition);
      }
    });

    // The margin is kept for the mask calculations in the scroll listener.
    viewModel.getFrameTopMargin().observe(this, margin -> {
      if (margin != null) {
        frameTopMargin = margin;
        adapter.updateTopImageMargin(margin);
      }
    });

    // Forwards the flag to the adapter and to the layout manager that is currently in use.
    viewModel.isMovementEnabled().observe(this, enabled -> {
      adapter.setMovementEnabled(enabled);
      layoutManager.setScrollable(enabled);
    });
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.frame_pager, container, false);
    recyclerView = rootView.findViewById(R.id.frameRecyclerView);
    topMask = rootView.findViewById(R.id.topMask);
    bottomMask = rootView.findViewById(R.id.bottomMask);
    cameraSpace = rootView.findViewById(R.id.cameraSpace);

    frameRenderer = GoldCamera.getInstance().getPlatform().getFrameRenderer();
    userEventReporter = GoldCamera.getInstance().getPlatform().getUserEventReporter();

    // The adapter calls back into renderPage and createCheckinMenu. Sticker selection changes
    // update the view model and recompute whether the pager may scroll, and deselecting also
    // clears the moved sticker.
    adapter = new FramePagerAdapter(this::renderPage, this::createCheckinMenu, new FramePagerAdapter.StickerListener() {
      @Override
      public void onStickerDeselected() {
        viewModel.setStickerSelected(false);
        viewModel.setStickerMoved(null);
        updateScrollable(FramePagerFragment.this);
      }

      @Override
      public void onStickerMoved(StickerFramePage page) {
        viewModel.setStickerMoved(page);
      }

      @Override
      public void onStickerSelected() {
        viewModel.setStickerSelected(true);
        updateScrollable(FramePagerFragment.this);
      }
    });

    recyclerView.setHasFixedSize(true);
    // Starts horizontal, matching the view model's initial PORTRAIT orientation; the orientation
    // observer replaces this manager.
    layoutManager = new ControllableLinearLayoutManager(getContext(), LinearLayout.HORIZONTAL, false);
    recyclerView.setLayoutManager(layoutManager);
    SinglePagerSnapHelper snapHelper = new SinglePagerSnapHelper();
    snapHelper.attachToRecyclerView(recyclerView);
    recyclerView.setAdapter(adapter);

    return rootView;
  }
}
