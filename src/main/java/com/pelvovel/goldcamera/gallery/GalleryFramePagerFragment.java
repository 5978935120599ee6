/*
 * Shows a paging strip of frames over a gallery image, with a check-in menu page at each end, and
 * wraps around when the user swipes past either end. onCreateView builds the views, the adapter
 * and a snapping layout manager. onActivityCreated must run after it, because it fetches the
 * shared view models and cache repositories that the adapter callbacks and scroll listener use.
 * Loaded frames flow from a point-of-interest LiveData through FramePageLoader into the adapter,
 * and the current index is kept in step both ways between scroll events and the view model. While
 * a menu page is in view, the top and bottom masks are resized to follow it.
 */
package com.pelvovel.goldcamera.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.userevent.SwipeEvent;
import com.pelvovel.cameraplus.sdk.userevent.TTToggleEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.framepager.ControllableLinearLayoutManager;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePageLoader;
import com.pelvovel.goldcamera.framepager.SinglePagerSnapHelper;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GalleryFramePagerFragment extends Fragment {

    public interface OnFramePageChangeListener {
        void onChange(FramePage framePage, int position);
    }

    public View rootView;
    public RecyclerView recyclerView;
    public GalleryFramePagerAdapter adapter;
    public ControllableLinearLayoutManager layoutManager;
    public GalleryFramePagerViewModel framePagerViewModel;
    public GalleryCheckinViewModel checkinViewModel;

    /**
     * Adapter position of the fully shown page. Both the scroll listener and the index observer
     * compare new positions with it, so neither re-scrolls to where the pager already is.
     */
    public int currentIndex;
    /**
     * Last seen first and last visible positions, cached so the menu-type checks run only when
     * they change.
     */
    public int firstVisiblePosition, lastVisiblePosition;
    public boolean menuVisible;
    public boolean firstPageIsMenu, lastPageIsMenu;
    public FramePage emptyPage, topMenuPage, bottomMenuPage;
    public View cameraSpace, topMask, bottomMask;
    /**
     * Mask heights in pixels as last applied. frameTopMargin comes from the view model and caps
     * the top mask.
     */
    public int frameTopMargin, topMaskHeight, bottomMaskHeight;

    public FrameRenderer frameRenderer;
    public FrameCacheRepository frameCacheRepository;
    public StickerCacheRepository stickerCacheRepository;
    public UserEventReporter userEventReporter;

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

        // The adapter calls back into ensureRenderedPath for frame images and createCheckinMenu
        // for menu pages. The sticker listener reads the layoutManager field at call time, so it
        // locks or unlocks swiping on whichever manager is current, including one installed later
        // by the orientation observer.
        adapter = new GalleryFramePagerAdapter(this::ensureRenderedPath, this::createCheckinMenu, new

                GalleryFramePagerAdapter.StickerListener()

                {
                    @Override
                    public void onStickerSelected() {
                        layoutManager.setScrollable(false);
                        framePagerViewModel.setStickerSelected(true);
                    }

                    @Override
                    public void onStickerDeselected() {
                        layoutManager.setScrollable(true);
                        framePagerViewModel.setStickerSelected(false);
                    }
                }

        );

        recyclerView.setHasFixedSize(true);
        layoutManager = new ControllableLinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Snapping makes a swipe settle on a single page, which gives the scroll listener a
        // completely visible position to track.
        SnapHelper snapHelper = new SinglePagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Supplies a page with its rendered filter and sticker files. Cached paths are used when
     * present. If the frame has an image file but no cached filter, or a sticker file with no
     * cached path or render info, a render task is queued instead; its result is passed on only on
     * success and only while the fragment lifecycle is active. Depends on repositories that are
     * assigned in onActivityCreated.
     */
    public final void ensureRenderedPath(GalleryFramePagerAdapter.RenderTask renderTask) {
        String renderedFilterPath = frameCacheRepository.getRenderedImageCachePath(renderTask.getFrame(), renderTask.getScreenOrientation(), framePagerViewModel.isLandscapePhoto());
        String renderedStickerPath = stickerCacheRepository.getStickerCachePath(renderTask.getFrame());

        StickerRenderInfo stickerRenderInfo = stickerCacheRepository.getStickerRenderInfo(renderTask.getFrame());
        // Missing filter or sticker file
        if ((renderTask.getFrame().getImageFile() != null && renderedFilterPath == null) ||
                (renderTask.getFrame().getStickerFile() != null && (renderedStickerPath == null || stickerRenderInfo == null))) {
            // Both or either of the files aren't present
            FrameRenderTask task = new FrameRenderTask(renderTask.getFrame(), renderTask.getScreenOrientation(), true, false, framePagerViewModel.isLandscapePhoto(), null);
            task.getResult().observe(this,
                    frameRenderResult -> {
                        if (frameRenderResult != null && frameRenderResult.isSuccess()) {
                            renderTask.setRenderedPath(frameRenderResult.getFilterPath(), frameRenderResult.getStickerPath(), frameRenderResult.getStickerRenderInfo());
                        }
                    });
            frameRenderer.add(task);
        } else {
            // Here every needed file is cached; a path may still be null when the frame has no
            // image or sticker file.
            renderTask.setRenderedPath(renderedFilterPath, renderedStickerPath, stickerRenderInfo);
        }
    }

    /**
     * Wires a menu page view to the check-in view model: list clicks and scroll position, location
     * and time text, the time travel switch and its colors, and the close and exit actions.
     * Returns the controller to the adapter.
     */
    public final CheckinMenuController createCheckinMenu(View menuView, View timeTravelBoundaries) {
        CheckinMenuController controller = new CheckinMenuController(menuView);
        TextView locationText = menuView.findViewById(R.id.locationTextView);
        TextView timeText = menuView.findViewById(R.id.dateTimeTextView);
        Switch timeTravelSwitch = menuView.findViewById(R.id.toggleSwitch);
        TextView timeTravelToggleText = menuView.findViewById(R.id.toggleTextView);
        controller.getCloseButton().setOnClickListener(v -> {
            // Index 2 is the page just after the top menu in both page lists built in
            // onActivityCreated, so closing returns to the first non-menu page.
            recyclerView.smoothScrollToPosition(2);
            framePagerViewModel.setCurrentIndex(2, true);
        });
        controller.getExitButton().setOnClickListener(v -> getActivity().finish());
        controller.setOnItemClickListener((adapterView, view, position, itemId) -> {
            // Row 0 is the global entry and other rows map to cells shifted by one; for example,
            // row 3 selects cell 2.
            if (position == 0) {
                checkinViewModel.selectGlobal(true);
            } else {
                checkinViewModel.selectCell(position - 1, true);
            }
        });
        controller.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // Saves the first visible row and its top offset only once scrolling
                        // stops, so the scroll position observer can restore the list to the same
                        // spot.
                        if (scrollState == SCROLL_STATE_IDLE && absListView.getChildAt(0) != null) {
                            checkinViewModel.setScrollPosition(absListView.getFirstVisiblePosition(), absListView.getChildAt(0).getTop());
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                }
        );
        checkinViewModel.getCells().observe(getActivity(), controller::updateMenu);
        checkinViewModel.getAroundMeName().observe(getActivity(), controller::setAroundMeName);
        checkinViewModel.getAlert().observe(getActivity(), controller::setAlertBox);
        checkinViewModel.getScrollPosition().observe(this, controller::setScrollPosition);
        // Tapping the time travel boundary area leaves the menu the same way the close button
        // does.
        timeTravelBoundaries.setOnClickListener(v -> {
            recyclerView.smoothScrollToPosition(2);
            framePagerViewModel.setCurrentIndex(2, true);
        });

        // Time Travel top text
        checkinViewModel.getLocationText().observe(this, locationText::setText);
        checkinViewModel.getTimeText().observe(this, timeText::setText);
        checkinViewModel.shouldUseTimeTravel().observe(this, timeTravelOn -> {
            timeTravelSwitch.setChecked(timeTravelOn);

            int color;
            // Text is white only while the toggle is shown and time travel is on. Both observers
            // recompute the color because either value can change on its own.
            if (!checkinViewModel.shouldHideToggle().getValue() && checkinViewModel.shouldUseTimeTravel().getValue()) {
                color = Color.WHITE;
            } else {
                color = Color.DKGRAY;
            }
            locationText.setTextColor(color);
            timeText.setTextColor(color);
        });

        // Time Travel toggle
        checkinViewModel.shouldHideToggle().observe(this, hideToggle -> {
            if (hideToggle) {
                timeTravelSwitch.setVisibility(View.GONE);
                timeTravelToggleText.setVisibility(View.GONE);
            } else {
                timeTravelSwitch.setVisibility(View.VISIBLE);
                timeTravelToggleText.setVisibility(View.VISIBLE);
            }
            int color;
            if (!checkinViewModel.shouldHideToggle().getValue() && checkinViewModel.shouldUseTimeTravel().getValue()) {
                color = Color.WHITE;
            } else {
                color = Color.DKGRAY;
            }
            locationText.setTextColor(color);
            timeText.setTextColor(color);
        });
        // User toggles update the view model and are reported. A setChecked call from the observer
        // above that changes the state also reaches this listener.
        timeTravelSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            checkinViewModel.setUseTimeTravel(isChecked);
            userEventReporter.reportEvent(new TTToggleEvent(isChecked));
        });

        // The live stickers settings are shown only once the app state reports launched.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            controller.showLiveStickersConfig();
        } else {
            controller.hideLiveStickersConfig();
        }

        return controller;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both view models are scoped to the activity, so other fragments of the same activity
        // share them.
        framePagerViewModel = ViewModelProviders.of(getActivity()).get(GalleryFramePagerViewModel.class);
        checkinViewModel = ViewModelProviders.of(getActivity()).get(GalleryCheckinViewModel.class);
        // On each scroll step, this listener updates menu visibility, wraps the current page at
        // the ends and resizes the masks.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // With two pages or fewer there is nothing to wrap or mask.
                if (adapter.getItemCount() > 2) {
                    // Check the visibility of menu pages
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();

                    // A page's menu type is recomputed only when that edge position changes.
                    // NO_POSITION shows up while nothing is laid out.
                    if (first != RecyclerView.NO_POSITION && first != firstVisiblePosition) {
                        firstVisiblePosition = first;
                        firstPageIsMenu = adapter.get(first).getFrameType() == FramePage.FrameType.MENU;
                    }

                    if (last != RecyclerView.NO_POSITION && last != lastVisiblePosition) {
                        lastVisiblePosition = last;
                        lastPageIsMenu = adapter.get(last).getFrameType() == FramePage.FrameType.MENU;
                    }

                    // The view model is told only about changes in menu visibility, not about
                    // every scroll step.
                    if (menuVisible != (firstPageIsMenu || lastPageIsMenu)) {
                        menuVisible = firstPageIsMenu || lastPageIsMenu;
                        framePagerViewModel.setMenuVisible(menuVisible);
                        if (menuVisible) {
                            Timber.d("Menu visible");
                        } else {
                            Timber.d("Menu gone");
                        }
                    }

                    // Track the fully shown page, looping around at both ends
                    int scrollTo = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (scrollTo != RecyclerView.NO_POSITION && scrollTo != currentIndex) {
                        Timber.d("Scrolled to %d", scrollTo);
                        // Position 0 holds a copy of the page at count-2 (the last frame, or an
                        // empty page before loading), and the last position is the bottom menu,
                        // twin of the top menu at 1. Landing on either end jumps to its twin: with
                        // 4 pages, 0 becomes 2 and 3 becomes 1.
                        if (scrollTo == 0) {
                            Timber.d("Looped from 0");
                            currentIndex = adapter.getItemCount() - 2;
                            recyclerView.scrollToPosition(currentIndex);
                        } else if (scrollTo == adapter.getItemCount() - 1) {
                            Timber.d("Looped from end");
                            currentIndex = 1;
                            recyclerView.scrollToPosition(currentIndex);
                        } else {
                            currentIndex = scrollTo;
                        }
                        framePagerViewModel.setCurrentIndex(currentIndex);
                        userEventReporter.reportEvent(new SwipeEvent());
                    }

                    // Need to scroll the mask as well
                    int newTopMaskHeight, newBottomMaskHeight;
                    // This is the space below the camera area: a 1000 px root with a 200 px margin
                    // and a 500 px camera space gives a 300 px maximum bottom mask.
                    int maxBottomMaskHeight = rootView.getHeight() - frameTopMargin - cameraSpace.getHeight();
                    ScreenOrientation orientation = framePagerViewModel.getOrientation().getValue();
                    // With no menu in view, landscape sets the masks to the full margin and the
                    // remaining space, and portrait collapses them to 1 px. Nothing changes when
                    // they already match or when the margin is not positive.
                    if (!menuVisible) {
                        if (!orientation.isPortrait() && frameTopMargin > 0 && (topMaskHeight != frameTopMargin || bottomMaskHeight != maxBottomMaskHeight)) {
                            newTopMaskHeight = frameTopMargin;
                            newBottomMaskHeight = maxBottomMaskHeight;
                        } else if (!orientation.isPortrait() || frameTopMargin <= 0 || (topMaskHeight <= 1 && bottomMaskHeight <= 1)) {
                            return;
                        } else {
                            newTopMaskHeight = 1;
                            newBottomMaskHeight = 1;
                        }
                    } else {
                        // The mask follows a child view: the first child when the leading page is
                        // the menu, otherwise the second child.
                        View topView = null;
                        if (firstPageIsMenu) {
                            topView = recyclerView.getChildAt(0);
                        } else if (recyclerView.getChildCount() > 1) {
                            topView = recyclerView.getChildAt(1);
                        }
                        if (topView == null) {
                            return;
                        }
                        newTopMaskHeight = topView.getTop();
                        // In landscape, a page whose top is below the top edge keeps its top as
                        // the top mask and sets the bottom mask to 1. A page scrolled above the
                        // top edge turns its overhang into bottom mask height instead: a top of
                        // -120 gives a top mask of 1 and a bottom mask of 120. Portrait sets both
                        // to 1 before clamping.
                        if (orientation != null && !orientation.isPortrait()) {
                            if (newTopMaskHeight > 0) {
                                newBottomMaskHeight = 1;
                            } else {
                                newBottomMaskHeight = -newTopMaskHeight;
                                newTopMaskHeight = 1;
                            }
                        } else {
                            newBottomMaskHeight = 1;
                            newTopMaskHeight = 1;
                        }

                        // Clamp the mask heights to the available space
                        newTopMaskHeight = newTopMaskHeight > frameTopMargin ? frameTopMargin : newTopMaskHeight;
                        // The bottom mask stays between 1 and the space below the camera. A repeat
                        // of the applied heights skips the relayout.
                        newBottomMaskHeight = newBottomMaskHeight < 1 ? 1 : newBottomMaskHeight > maxBottomMaskHeight ? maxBottomMaskHeight : newBottomMaskHeight;
                        if (topMaskHeight == newTopMaskHeight && bottomMaskHeight == newBottomMaskHeight) {
                            return;
                        }
                    }

                    topMaskHeight = newTopMaskHeight;
                    bottomMaskHeight = newBottomMaskHeight;
                    // The heights are written into the existing layout params, so requestLayout is
                    // needed for them to take effect.
                    topMask.getLayoutParams().height = topMaskHeight;
                    bottomMask.getLayoutParams().height = bottomMaskHeight;
                    rootView.requestLayout();
                }
            }
        });

        // Menu and empty pages are kept in fields so the same objects frame every loaded list.
        topMenuPage = new FramePage(null, FramePage.FrameType.MENU);
        emptyPage = new FramePage(null, FramePage.FrameType.EMPTY);
        bottomMenuPage = new FramePage(null, FramePage.FrameType.MENU);

        // Placeholder list until frames load: an empty page, the top menu, an empty page and the
        // bottom menu. It has the same shape as loaded lists, so position 2 and the wrap rules
        // work from the start.
        FramePage leftEmptyPage = new FramePage(null, FramePage.FrameType.EMPTY);
        List<FramePage> newPages = new ArrayList<>(3);
        newPages.add(leftEmptyPage);
        newPages.add(topMenuPage);
        newPages.add(emptyPage);
        newPages.add(bottomMenuPage);
        adapter.updatePages(newPages);
        // Always start from empty page
        currentIndex = 2;
        framePagerViewModel.setCurrentIndex(currentIndex);
        recyclerView.scrollToPosition(currentIndex);

        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        FrameLoader frameLoader = platform.getFrameLoader();
        frameCacheRepository = platform.getFrameCacheRepository();
        stickerCacheRepository = platform.getStickerCacheRepository();


        FramePageLoader framePageLoader = new FramePageLoader(frameLoader, frameCacheRepository, stickerCacheRepository, frameRenderer);
        // Forwards the loader's all-processed flag and ignores null.
        framePageLoader.areAllPagesProcessed().observe(this, allProcessed -> {
            if (allProcessed != null) {
                framePagerViewModel.setAllPagesProcessed(allProcessed);
            }
        });
        // Each new point of interest starts a fresh load. Orientation is read at that moment, not
        // tracked.
        LiveData<List<FramePage>> newFrames = Transformations.switchMap(framePagerViewModel.getPoi(),
                poi -> framePageLoader.loadFramePages(poi, framePagerViewModel.getOrientation().getValue(),
                        framePagerViewModel.getSpaceTimeLocation(), framePagerViewModel.isLandscapePhoto()));
        newFrames.observe(this,
                framePages -> {
                    if (framePages != null) {
                        // Builds [copy of last frame, top menu, frames..., bottom menu]. The copy
                        // is inserted after the top menu, so size-1 still points at the last
                        // loaded frame: frames A, B, C give C, menu, A, B, C, menu. If no frames
                        // load, the copy is the top menu itself.
                        framePages.add(0, topMenuPage);
                        framePages.add(0, framePages.get(framePages.size() - 1));

                        framePages.add(bottomMenuPage);

                        // A pending reset forces a full refresh once, and then the flag is
                        // cleared.
                        if (framePagerViewModel.isResetList()) {
                            framePagerViewModel.setResetList(false);
                            adapter.forceUpdatePages(framePages);
                        } else {
                            adapter.updatePages(framePages);
                        }
                        framePagerViewModel.setPages(framePages);
                    }
                });
        // Pages set on the view model from anywhere also reach the adapter.
        framePagerViewModel.getPages().observe(this, pages -> {
            adapter.updatePages(pages);
        });

        framePagerViewModel.getCurrentIndex().observe(this,
                index -> {
                    if (index != null) {
                        int pos;
                        // Maps the end positions to their twins the same way the scroll listener
                        // does.
                        if (index == 0) {
                            pos = adapter.getItemCount() - 2;
                        } else if (index == adapter.getItemCount() - 1) {
                            pos = 1;
                        } else {
                            pos = index;
                        }
                        // Prevent endless loop
                        if (currentIndex != pos) {
                            currentIndex = pos;
                            if (framePagerViewModel.isAnimated()) {
                                recyclerView.smoothScrollToPosition(currentIndex);
                            } else {
                                recyclerView.scrollToPosition(currentIndex);
                            }
                        }
                        // Positions outside the inner range have no current page.
                        if (pos <= 0 || pos >= adapter.getItemCount() - 1) {
                            framePagerViewModel.setCurrentPage(null);
                        } else {
                            framePagerViewModel.setCurrentPage(adapter.get(pos));
                        }
                    }
                });

        framePagerViewModel.getOrientation().observe(this, orientation -> {
            if (orientation != null) {
                // Layout manager
                int orientationInt = orientation.isPortrait() ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL;
                boolean reverseLayout = orientation == ScreenOrientation.REVERSE_LANDSCAPE;
                layoutManager = new ControllableLinearLayoutManager(getContext(), orientationInt, reverseLayout);
                recyclerView.setLayoutManager(layoutManager);

                // Adapter
                recyclerView.setAdapter(adapter);
                adapter.setOrientation(orientation, framePagerViewModel.getWidth(), framePagerViewModel.getHeight());
                recyclerView.scrollToPosition(currentIndex);
            }
        });
        framePagerViewModel.getFrameTopMargin().observe(this, topMargin -> {
            // The margin is passed to the adapter and caps the top mask height in the scroll
            // listener.
            if (topMargin != null) {
                frameTopMargin = topMargin;
                adapter.updateTopImageMargin(frameTopMargin);
            }
        });
        adapter.setLandscapePhoto(framePagerViewModel.isLandscapePhoto());
    }
}
