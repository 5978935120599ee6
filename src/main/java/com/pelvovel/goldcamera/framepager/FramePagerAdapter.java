/*
 * Adapter for the frame pager showing menu, empty, AR and frame pages, where image and sticker
 * pages share one holder type. Binding a frame page builds a key from the frame and the current
 * orientation. When that key changes, the adapter resets the holder and hands a RenderTask to the
 * render listener, and results come back through the task, which drops them if the holder was
 * rebound in between. Sticker layers live in a map shared by every frame holder and keyed by
 * sticker file, and sticker moves are written back to the bound page and reported.
 */
package com.pelvovel.goldcamera.framepager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.ArrayMap;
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
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.components.MotionView;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FramePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives each render request; RenderTask.setRenderedPath is the route by which results reach
     * the holder.
     */
    public interface RenderRequestListener {
        void render(RenderTask renderTask);
    }

    public interface CheckinMenuListener {
        CheckinMenuController getCheckinMenuController(View frameView, View transparentBlockingView);
    }

    public interface StickerListener {
        void onStickerSelected();

        void onStickerDeselected();

        void onStickerMoved(StickerFramePage stickerPage);
    }

    public List<FramePage> pages;
    public RenderRequestListener renderRequestListener;
    public CheckinMenuListener checkinMenuListener;
    public StickerListener stickerListener;
    public ScreenOrientation orientation;
    /**
     * Sticker layers keyed by sticker file path, shared with every FrameViewHolder so positions
     * persist across rebinds; cleared by forceUpdatePages.
     */
    public Map<String, Layer> layers;
    public int screenWidth;
    public int screenHeight;
    public int topImageMargin;
    public boolean movementEnabled;

    public FramePagerAdapter(RenderRequestListener renderRequestListener,
                             CheckinMenuListener checkinMenuListener,
                             StickerListener stickerListener) {
        this.renderRequestListener = renderRequestListener;
        this.checkinMenuListener = checkinMenuListener;
        this.stickerListener = stickerListener;
        this.pages = new ArrayList<>();
        this.orientation = ScreenOrientation.PORTRAIT;
        this.layers = new ArrayMap<>();
    }

    /**
     * Replaces the list without diffing and drops stored sticker layers, so stickers start again
     * from fresh layers.
     */
    public void forceUpdatePages(List<FramePage> updatedPages) {
        this.pages = updatedPages;
        layers.clear();
        notifyDataSetChanged();
    }

    public void updatePages(List<FramePage> updatedPages) {
        // An identical list instance is skipped outright; changes made in place to the current
        // list are not dispatched.
        if (pages == updatedPages) {
            return;
        }
        // The diff uses FramePage equality for identity and treats contents as always equal, so
        // only insertions, removals and moves are dispatched.
        DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new FramePagerDiffCallback(pages, updatedPages));
        pages = updatedPages;
        diffResult.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View types mirror getItemViewType: 0 menu, 1 empty, 4 AR; 2 (sticker) and 3 (image) both
        // fall through to a FrameViewHolder.
        if (viewType == 0) {
            return new CheckinMenuViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frame_pager_checkin_menu,
                            parent, false));
        } else if (viewType == 1) {
            return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_page,
                    parent, false));
        } else if (viewType == 4){
            return new ArViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_pager_ar,
                        parent, false));
        }
        return new FrameViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_page,
                parent, false), stickerListener, layers);
    }

    public FramePage get(int index) {
        return pages.get(index);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FramePage framePage = pages.get(position);
        FramePage.FrameType frameType = framePage.getFrameType();

        if ((frameType == FramePage.FrameType.IMAGE) || (frameType == FramePage.FrameType.STICKER)) {
            FrameViewHolder frameViewHolder = (FrameViewHolder) holder;
            frameViewHolder.movementEnabled = this.movementEnabled;
            frameViewHolder.motionView.setMovementEnabled(this.movementEnabled);
            // Joins the frame key and the orientation's string form with a space, so the same
            // frame in another orientation gets a new key and a fresh render.
            String key = String.format("%s %s", framePage.getFrame().getKey(), this.orientation);
            // Rebinds from notifyDataSetChanged with an unchanged key keep the current image and
            // skip a repeat render request.
            if (!key.equals(frameViewHolder.renderedKey)) {
                frameViewHolder.bindPage(key, framePage);

                renderRequestListener.render(new RenderTask(frameViewHolder, framePage.getFrame(), this.orientation));
            } else if (framePage.getFrameType() == FramePage.FrameType.STICKER) {
                // Same frame and orientation but a new sticker page object: rebind and ask again,
                // as the earlier request may still be pending; a cached render comes back at once.
                if (frameViewHolder.stickerPage != framePage) {
                    frameViewHolder.bindPage(key, framePage);
                    renderRequestListener.render(new RenderTask(frameViewHolder, framePage.getFrame(), this.orientation));
                }
            }

            // The offset is applied only when the margin differs from the one this holder last
            // used.
            if (frameViewHolder.topMargin != topImageMargin) {
                frameViewHolder.topMargin = topImageMargin;
                frameViewHolder.imageView.setY(topImageMargin);
                frameViewHolder.motionView.setY(topImageMargin);
            }
        } else if (frameType == FramePage.FrameType.MENU) {

            CheckinMenuViewHolder checkinMenuViewHolder = (CheckinMenuViewHolder) holder;

            // The controller is created once per holder and reused on later binds.
            if (checkinMenuViewHolder.checkinMenuController == null) {
                checkinMenuViewHolder.checkinMenuController =
                        checkinMenuListener.getCheckinMenuController(checkinMenuViewHolder.itemView,
                                checkinMenuViewHolder.blockingView);
            }

            checkinMenuViewHolder.checkinMenuController.setOrientation(orientation, screenWidth, screenHeight);
            checkinMenuViewHolder.checkinMenuController.invalidateViews();
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (pages.get(position).getFrameType()) {
            case MENU:
                return 0;
            case EMPTY:
                return 1;
            case STICKER:
                return 2;
            case AR:
                return 4;
            default:
                return 3;
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Rebinds everything; frame pages then see a new key and request renders for the new
     * orientation, and the menu receives the new size.
     */
    public void setOrientation(ScreenOrientation orientation, int screenWidth, int screenHeight) {
        this.orientation = orientation;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        notifyDataSetChanged();
    }

    public void updateTopImageMargin(int margin) {
        this.topImageMargin = margin;
        notifyDataSetChanged();
    }

    /**
     * Pushed to each frame holder and its motion view when they are rebound.
     */
    public void setMovementEnabled(boolean movementEnabled) {
        this.movementEnabled = movementEnabled;
        notifyDataSetChanged();
    }

    public static class CheckinMenuViewHolder extends RecyclerView.ViewHolder {
        public CheckinMenuController checkinMenuController;
        public View blockingView;

        public CheckinMenuViewHolder(View itemView) {
            super(itemView);
            this.blockingView = itemView.findViewById(R.id.blockingView);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ArViewHolder extends RecyclerView.ViewHolder {
        public ArViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds one frame page's image and optional movable sticker; renderToken guards against late
     * results once the holder is reused.
     */
    public static class FrameViewHolder extends RecyclerView.ViewHolder {
        public MotionView motionView;
        public ImageView imageView;
        public StickerFramePage stickerPage;
        public String renderedKey;
        public String imagePath;
        public String stickerPath;
        public StickerRenderInfo stickerInfo;
        // Incremented on every rebind so that results of stale render tasks are ignored
        public int renderToken;
        public boolean movementEnabled;
        public Map<String, Layer> layers;
        public int topMargin;

        public FrameViewHolder(View itemView, StickerListener stickerListener, Map<String, Layer> layers) {
            super(itemView);
            this.layers = layers;
            this.imageView = itemView.findViewById(R.id.frameImageView);
            this.motionView = itemView.findViewById(R.id.motionView);
            this.motionView.setMotionViewCallback(new MotionView.MotionViewCallback() {
                @Override
                public void onEntitySelected(@Nullable MotionEntity entity) {
                    if (entity == null) {
                        stickerListener.onStickerDeselected();
                    } else {
                        stickerListener.onStickerSelected();
                    }
                }

                @Override
                public void onMove(@NonNull MotionEntity entity) {
                    // Image pages leave stickerPage null, so moves on them are not reported.
                    if (stickerPage != null) {
                        stickerPage.setRotation(entity.getLayer().getRotationInDegrees());
                        stickerPage.setScale(entity.getLayer().getScale());
                        stickerPage.setX(entity.getLayer().getX());
                        stickerPage.setY(entity.getLayer().getY());
                        stickerListener.onStickerMoved(stickerPage);
                    }
                }

                @Override
                public void onEntityDoubleTap(@NonNull MotionEntity entity) {

                }
            });
        }

        public void bindPage(String key, FramePage framePage) {
            // Bumping the token voids earlier RenderTasks and pending posted entity blocks for
            // this holder.
            renderToken += 1;
            renderedKey = key;
            // Clears the previous page's sticker and image before the new render arrives.
            motionView.clearEntity();
            this.stickerPage = null;
            imageView.setImageResource(android.R.color.transparent);

            if (framePage.getFrameType() == FramePage.FrameType.STICKER) {
                stickerPage = (StickerFramePage) framePage;
            } else {
                stickerPage = null;
            }
        }

        public void setRenderedPaths(String imageFilePath, String stickerFilePath,
                                     StickerRenderInfo stickerRenderInfo) {
            this.imagePath = imageFilePath;
            this.stickerPath = stickerFilePath;
            this.stickerInfo = stickerRenderInfo;
            // A sticker path is expected only for a bound sticker page, since stickerPage is read
            // below.
            if (stickerFilePath != null) {
                // Layers are shared per sticker file so the sticker position survives rebinding
                final Layer layer;
                // The map is the adapter's own instance, so a sticker returning for the same file
                // reuses its moved layer.
                if (layers.containsKey(stickerFilePath)) {
                    layer = layers.get(stickerFilePath);
                } else {
                    layer = new Layer(stickerPage.getFrame().getFrameProperties(), stickerRenderInfo);
                    layers.put(stickerFilePath, layer);
                }
                // Decoding runs on the caller's thread. The entity is built in the posted block,
                // which reads the view size when it runs, not when it is posted; it is dropped if
                // the holder has been rebound since.
                final Bitmap bitmap = BitmapFactory.decodeFile(stickerFilePath);
                final int token = renderToken;

                motionView.post(() -> {
                    if (token != renderToken) {
                        return;
                    }
                    MotionEntity motionEntity = new ImageEntity(layer, bitmap, stickerPage.getFrame(),
                            motionView.getWidth(), motionView.getHeight());
                    motionView.setEntity(motionEntity);
                    motionView.setMovementEnabled(movementEnabled);
                });
            }
            if (imageFilePath != null) {
                // Glide loads the image asynchronously into the view.
                Glide.with(imageView).asBitmap().load(imageFilePath).into(imageView);
            }
        }
    }

    /**
     * Snapshots the holder's token at request time, so a result meant for an earlier binding can
     * be told apart.
     */
    public static class RenderTask {
        public FrameViewHolder holder;
        public Frame frame;
        public int renderToken;
        public ScreenOrientation orientation;

        public RenderTask(FrameViewHolder holder, Frame frame, ScreenOrientation orientation) {
            this.holder = holder;
            this.frame = frame;
            this.orientation = orientation;
            this.renderToken = holder.renderToken;
        }

        public void setRenderedPath(String imageFilePath, String stickerFilePath,
                                    StickerRenderInfo stickerRenderInfo) {
            // Example: a task created with token 3 finds the holder rebound at token 4, so the
            // result is dropped.
            if (this.renderToken == this.holder.renderToken) {
                this.holder.setRenderedPaths(imageFilePath, stickerFilePath, stickerRenderInfo);
            }
        }

        public Frame getFrame() {
            return frame;
        }

        public ScreenOrientation getScreenOrientation() {
            return orientation;
        }
    }

}
