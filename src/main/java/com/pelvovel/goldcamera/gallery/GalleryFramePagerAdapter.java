/*
 * Feeds a RecyclerView-based pager of frame pages, choosing one of four holder types: menu, empty,
 * sticker, and a default holder that sticker and image pages share. Image and sticker pages are
 * not drawn during binding. Binding resets the holder and passes a RenderTask to
 * RenderRequestListener, and the result comes back through setRenderedPath, which loads the frame
 * image and places the sticker. A per-holder bindVersion counter lets late render results and
 * posted work notice that the holder has been reused. Sticker placements are cached by sticker
 * path in a map shared by all holders, and changes to orientation, the landscape flag or the top
 * margin rebind every page.
 */
package com.pelvovel.goldcamera.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.ArrayMap;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.util.FilterUtils;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.components.MotionView;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePagerDiffCallback;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GalleryFramePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public RenderRequestListener renderRequestListener;
	public CheckinMenuListener checkinMenuListener;
	public List<FramePage> framePages;
	public ScreenOrientation screenOrientation;
	public int screenWidth;
	public int screenHeight;
	public StickerListener stickerListener;
	/**
	 * Shared by reference with every StickerViewHolder; keyed by sticker file path and cleared
	 * only by forceUpdatePages.
	 */
	public Map<String, Layer> layerCache;
	public boolean landscapePhoto;
	public int topImageMargin;

	public GalleryFramePagerAdapter(RenderRequestListener renderRequestListener, CheckinMenuListener checkinMenuListener, StickerListener stickerListener) {
		this.renderRequestListener = renderRequestListener;
		this.checkinMenuListener = checkinMenuListener;
		this.stickerListener = stickerListener;
		this.framePages = new ArrayList<>();
		this.screenOrientation = ScreenOrientation.PORTRAIT;
		this.layerCache = new ArrayMap<>();
	}

	/**
	 * Replaces the list without diffing and drops every cached sticker placement, so stickers are
	 * fitted again on their next bind.
	 */
	public void forceUpdatePages(List<FramePage> framePages) {
		this.framePages = framePages;
		layerCache.clear();
		notifyDataSetChanged();
	}

	public void updatePages(List<FramePage> newFramePages) {
		// Compared by reference: passing the current list instance skips the diff, so changes made
		// inside that same list are not dispatched. Unlike forceUpdatePages, the layer cache is
		// kept.
		if (this.framePages != newFramePages) {
			DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FramePagerDiffCallback(this.framePages, newFramePages));
			this.framePages = newFramePages;
			diffResult.dispatchUpdatesTo(this);
		}
	}

	public FramePage get(int position) {
		return framePages.get(position);
	}

	@Override
	public int getItemCount() {
		return framePages.size();
	}

	private static final int MENU_VIEW_HOLDER_ID = 0;
	private static final int EMPTY_VIEW_HOLDER_ID = 1;
	private static final int STICKER_FRAME_PAGE_VIEW_HOLDER_ID = 2;
	private static final int FRAME_PAGE_VIEW_HOLDER_ID = 3;

	@Override
	public int getItemViewType(int position) {
		FramePage framePage = framePages.get(position);
		switch (framePage.getFrameType()) {
			case MENU:
				return MENU_VIEW_HOLDER_ID;
			case EMPTY:
				return EMPTY_VIEW_HOLDER_ID;
			case STICKER:
				return STICKER_FRAME_PAGE_VIEW_HOLDER_ID;
			// Any frame type other than MENU, EMPTY or STICKER, such as IMAGE, maps to the generic
			// frame id.
			default:
				return FRAME_PAGE_VIEW_HOLDER_ID;
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		switch (viewType) {
			case MENU_VIEW_HOLDER_ID:
				return new MenuViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_frame_pager_checkin_menu, parent, false));

			case EMPTY_VIEW_HOLDER_ID:
				return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_page, parent, false));

			// Image and sticker pages share the same holder.
			case STICKER_FRAME_PAGE_VIEW_HOLDER_ID:
			default:
				return new StickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_page, parent, false), stickerListener, layerCache);
		}
	}

	public void setLandscapePhoto(boolean landscapePhoto) {
		this.landscapePhoto = landscapePhoto;
		notifyDataSetChanged();
	}

	public void setOrientation(ScreenOrientation screenOrientation, int screenWidth, int screenHeight) {
		this.screenOrientation = screenOrientation;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		FramePage framePage = framePages.get(position);
		switch (framePage.getFrameType()) {
			case STICKER:
			case IMAGE: {

				StickerViewHolder fvh = (StickerViewHolder) holder;
				// The orientation and the landscape photo flag are part of the key, so changing
				// either produces a new key and forces a fresh render.
				String frameKey = String.format("%s %s %s", framePage.getFrame().getKey(), screenOrientation, landscapePhoto);

				// A new key resets the holder and asks for a render. With the same key, a sticker
				// page that is a different object, as after a diff, is bound to the holder and
				// redrawn from the holder's last rendered image and sticker path without another
				// render. An image page with an unchanged key is left as it is.
				if (!frameKey.equals(fvh.boundKey)) {
					fvh.bindFrame(frameKey, framePage);
					renderRequestListener.render(new RenderTask(fvh, framePage.getFrame(), screenOrientation, landscapePhoto));
				} else if (framePage.getFrameType() == FramePage.FrameType.STICKER && fvh.stickerPage != framePage) {
					fvh.bindFrame(frameKey, framePage);
					fvh.bindSticker(fvh.imageKey, fvh.stickerPath, fvh.stickerInfo, screenOrientation, landscapePhoto);
				}

				// Applied only when it differs from what this holder last used. Both the frame
				// image and the sticker view move together, so the sticker stays over the frame.
				if (fvh.topMargin != topImageMargin) {
					fvh.topMargin = topImageMargin;
					fvh.frameImageView.setY(topImageMargin);
					fvh.motionView.setY(topImageMargin);
				}

				break;
			}
			case EMPTY:
				break;

			case MENU:

				MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
				// The controller is created once per holder and kept across rebinds; only its
				// orientation and views are refreshed on each bind.
				if (menuViewHolder.checkinMenuController == null) {
					menuViewHolder.checkinMenuController = checkinMenuListener.getCheckinMenuController(menuViewHolder.itemView, menuViewHolder.blockingView);
				}

				menuViewHolder.checkinMenuController.setOrientation(screenOrientation, screenWidth, screenHeight);
				menuViewHolder.checkinMenuController.invalidateViews();

				break;
		}
	}

	public static class MenuViewHolder extends RecyclerView.ViewHolder {
		public CheckinMenuController checkinMenuController;
		public View blockingView;

		public MenuViewHolder(View itemView) {
			super(itemView);
			blockingView = itemView.findViewById(R.id.blockingView);
		}
	}

	/**
	 * Carries one render request back to the holder that asked for it. The task copies the
	 * holder's bindVersion at creation so a result can be matched to that binding.
	 */
	public static class RenderTask {
		public StickerViewHolder stickerViewHolder;
		public Frame frame;
		public ScreenOrientation screenOrientation;
		public boolean landscapePhoto;
		public int bindVersion;

		/**
		 * bindFrame raises the version just before the task is made, so the copy matches. Example:
		 * a holder at version 3 is bound and goes to 4, and the task stores 4. If the holder is
		 * then rebound to another page it reaches 5, and a result arriving with 4 is dropped.
		 */
		public RenderTask(StickerViewHolder stickerViewHolder, Frame frame, ScreenOrientation screenOrientation, boolean landscapePhoto) {
			this.stickerViewHolder = stickerViewHolder;
			this.frame = frame;
			this.screenOrientation = screenOrientation;
			this.landscapePhoto = landscapePhoto;
			this.bindVersion = this.stickerViewHolder.bindVersion;
		}

		public void setRenderedPath(String imageKey, String path, StickerRenderInfo stickerRenderInfo) {
			// Skip results for a holder that has been rebound since the task was created.
			if (this.bindVersion == stickerViewHolder.bindVersion) {
				stickerViewHolder.bindSticker(imageKey, path, stickerRenderInfo, this.screenOrientation, landscapePhoto);
			}
		}

		public Frame getFrame() {
			return frame;
		}

		public ScreenOrientation getScreenOrientation() {
			return screenOrientation;
		}
	}

	public static class StickerViewHolder extends RecyclerView.ViewHolder {
		public ImageView frameImageView;
		/**
		 * Key of the current binding, compared in onBindViewHolder to decide whether a new render
		 * is needed.
		 */
		public String boundKey;
		public StickerFramePage stickerPage;
		public int bindVersion;
		public MotionView motionView;
		/**
		 * imageKey, stickerPath and stickerInfo keep the last render result so a same-key rebind
		 * can redraw without rendering again.
		 */
		public String imageKey;
		public String stickerPath;
		public StickerRenderInfo stickerInfo;
		public Map<String, Layer> layerCache;
		public int topMargin;

		public StickerViewHolder(View itemView, StickerListener stickerListener, Map<String, Layer> layerCache) {
			super(itemView);
			this.layerCache = layerCache;

			frameImageView = itemView.findViewById(R.id.frameImageView);
			motionView = itemView.findViewById(R.id.motionView);
			motionView.setMotionViewCallback(new MotionView.MotionViewCallback() {
				@Override
				public void onMove(@NonNull MotionEntity entity) {
					if (stickerPage != null) {
						stickerPage.setRotation(entity.getLayer().getRotationInDegrees());
						stickerPage.setScale(entity.getLayer().getScale());
						stickerPage.setX(entity.getLayer().getX());
						stickerPage.setY(entity.getLayer().getY());
					}
				}

				@Override
				public void onEntityDoubleTap(@NonNull MotionEntity entity) {

				}

				// A null entity means the selection was cleared, which is reported as a deselect.
				@Override
				public void onEntitySelected(@Nullable MotionEntity entity) {
					if (entity == null) {
						stickerListener.onStickerDeselected();
					} else {
						stickerListener.onStickerSelected();
					}
				}
			});
		}

		/**
		 * Raising bindVersion makes pending render results and posted sticker work from the
		 * previous binding obsolete. The sticker and the frame image are cleared, so the previous
		 * page's content does not show while the new render is pending.
		 */
		public void bindFrame(String frameKey, FramePage framePage) {
			bindVersion++;
			boundKey = frameKey;
			motionView.clearEntity();
			stickerPage = null;

			frameImageView.setImageResource(android.R.color.transparent);

			if (framePage.getFrameType() == FramePage.FrameType.STICKER) {
				stickerPage = (StickerFramePage) framePage;
			} else {
				stickerPage = null;
			}
		}

		/**
		 * A non-null stickerPath needs a bound sticker page and non-null render info, because both
		 * are read when placing the sticker.
		 */
		public void bindSticker(String imageKey, String stickerPath, StickerRenderInfo stickerRenderInfo, ScreenOrientation screenOrientation, boolean landscapePhoto) {
			this.imageKey = imageKey;
			this.stickerPath = stickerPath;
			this.stickerInfo = stickerRenderInfo;

			if (stickerPath != null) {
				Bitmap sticker = BitmapFactory.decodeFile(stickerPath);

				// Reuse the sticker's placement if it was already fitted once.
				Layer layer;
				// On a cache hit the stored layer is reused and the page's stored position is not
				// overwritten. On a miss the sticker is fitted from the render-info point, the
				// bitmap's pixel size and the frame's size, and the result is written into the
				// page.
				if (layerCache.containsKey(stickerPath)) {
					layer = layerCache.get(stickerPath);
				} else {
					layer = FilterUtils.fitSticker(
							new PointF(stickerRenderInfo.getX(), stickerRenderInfo.getY()),
							new Size(sticker.getWidth(), sticker.getHeight()),
							new Size(stickerPage.getFrame().getFrameProperties().getWidth(), stickerPage.getFrame().getFrameProperties().getHeight()),
							screenOrientation,
							landscapePhoto);

					stickerPage.setX(layer.getX());
					stickerPage.setY(layer.getY());
					stickerPage.setScale(layer.getScale());
					stickerPage.setRotation(layer.getRotationInDegrees());

					layerCache.put(stickerPath, layer);
				}

				Layer finalLayer = layer;
				int postedVersion = bindVersion;
				// This is posted so the entity is built after layout, when the view's width and
				// height are measured rather than zero. A rebind before it runs drops it.
				motionView.post(() -> {
					if (postedVersion != bindVersion) {
						return;
					}
					MotionEntity entity = new ImageEntity(
							finalLayer,
							sticker,
							stickerPage.getFrame(),
							motionView.getWidth(),
							motionView.getHeight());
					motionView.setEntity(entity);
				});
			}

			// The frame image loads on its own, apart from the sticker; a null key leaves the
			// transparent placeholder set in bindFrame.
			if (imageKey != null) {
				Glide.with(frameImageView).asBitmap().load(imageKey).into(frameImageView);
			}
		}
	}

	public static class EmptyViewHolder extends RecyclerView.ViewHolder {
		public EmptyViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * The holder gets its rendered image and sticker only through setRenderedPath on the task
	 * passed here.
	 */
	public interface RenderRequestListener {
		void render(RenderTask renderTask);
	}

	public interface CheckinMenuListener {
		CheckinMenuController getCheckinMenuController(View itemView, View blockingView);
	}

	/**
	 * Triggers a full rebind, and each sticker holder moves its views only if its recorded margin
	 * differs from the new one.
	 */
	public void updateTopImageMargin(int topImageMargin) {
		this.topImageMargin = topImageMargin;
		notifyDataSetChanged();
	}

	public interface StickerListener {
		void onStickerSelected();
		void onStickerDeselected();
	}
}
