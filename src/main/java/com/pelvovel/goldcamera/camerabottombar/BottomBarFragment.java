/*
 * Builds the camera screen's bottom bar and keeps it in step with a BottomBarViewModel shared at
 * activity scope. Taps on the filter, switch-camera, shutter and gallery controls go to the host
 * activity when it implements OnCameraButtonListener. The two mode buttons write photo or video
 * mode back into the view model. Once onActivityCreated has fetched the view model, LiveData
 * observers drive the badges, feature dots, bar visibility, button rotation and shutter icon. Most
 * controls exist twice, a default set and a launch set, and the app's launched state picks which
 * set is shown and updated.
 */
package com.pelvovel.goldcamera.camerabottombar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityGalleryPreview;
import com.pelvovel.goldcamera.camera.CameraButton;
import com.pelvovel.goldcamera.camera.OnCameraButtonListener;
import com.pelvovel.goldcamera.common.RecordState;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class BottomBarFragment extends Fragment {
    /**
     * Last state applied by updateRecordState. It is null while in photo mode, which makes the
     * next video-mode update set the shutter icon without animating it.
     */
    public RecordState recordState;
    public View rootView;
    public View filterButtonContainer;
    public View galleryContainer;
    public ImageButton toggleButton;
    public ImageButton cameraButton;
    public ImageButton galleryButton;
    public ImageView geoFeatureDot;
    public ImageView galleryFeatureDot;

    public Group launchViewsGroup;
    public Group defaultViewsGroup;
    public View launchFilterContainer;
    public ImageButton launchGalleryButton;
    public View galleryViewContainer;
    public ImageButton cameraModeButton;
    public ImageButton videoModeButton;
    /**
     * Assigned only in onActivityCreated, so the mode-button listeners and updateRecordState rely
     * on that having run first.
     */
    public BottomBarViewModel viewModel;
    public TextView badgeTextView;
    public TextView launchBadgeTextView;
    public ImageView launchFeatureDot;
    public ImageView galleryFeatureDotView;

    /**
     * Views rotated together on orientation changes. The first entry's rotation is read as the
     * current angle for all of them, so the views must stay at the same rotation.
     */
    public List<View> buttonList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.camera_bottom_bar, container, false);
        badgeTextView = rootView.findViewById(R.id.badgeTextView);
        galleryButton = rootView.findViewById(R.id.galleryButton);
        geoFeatureDot = rootView.findViewById(R.id.geoFeatureDot);
        galleryFeatureDot = rootView.findViewById(R.id.galleryFeatureDot);
        launchFeatureDot = rootView.findViewById(R.id.imageview_bottombar_launchfeaturedot);
        launchViewsGroup = rootView.findViewById(R.id.group_bottombar_launchviews);
        defaultViewsGroup = rootView.findViewById(R.id.group_bottombar_defaultviews);
        launchBadgeTextView = rootView.findViewById(R.id.textview_bottombar_launchbadge);
        launchGalleryButton = rootView.findViewById(R.id.imagebutton_bottombar_gallery);
        galleryFeatureDotView = rootView.findViewById(R.id.imageview_bottombar_galleryfeaturedot);
        cameraModeButton = rootView.findViewById(R.id.imagebutton_bottombar_cameramode);
        videoModeButton = rootView.findViewById(R.id.imagebutton_bottombar_videomode);

        ImageButton filterButton = rootView.findViewById(R.id.filterButton);
        toggleButton = rootView.findViewById(R.id.toggleButton);
        cameraButton = rootView.findViewById(R.id.cameraButton);

        filterButtonContainer = rootView.findViewById(R.id.filterButtonContainer);
        launchFilterContainer = rootView.findViewById(R.id.container_bottombar_launchfilter);
        galleryContainer = rootView.findViewById(R.id.galleryContainer);
        galleryViewContainer = rootView.findViewById(R.id.container_bottombar_gallery);

        buttonList = new ArrayList<>();
        buttonList.add(filterButtonContainer);
        buttonList.add(toggleButton);
        buttonList.add(cameraButton);
        buttonList.add(galleryContainer);
        buttonList.add(launchFilterContainer);
        buttonList.add(galleryViewContainer);
        buttonList.add(cameraModeButton);
        buttonList.add(videoModeButton);

        filterButton.setOnClickListener(v -> {
            handleCameraButton(CameraButton.FILTER);
        });

        toggleButton.setOnClickListener(v -> {
            handleCameraButton(CameraButton.SWITCH_CAMERA);
        });

        cameraButton.setOnClickListener(v -> {
            handleCameraButton(CameraButton.ACTION);
        });

        // Each gallery button both notifies the host activity and opens the preview activity
        // itself.
        galleryButton.setOnClickListener(v -> {
            handleCameraButton(CameraButton.GALLERY);
            openGalleryPreview();
        });

        launchGalleryButton.setOnClickListener(v -> {
            handleCameraButton(CameraButton.GALLERY);
            openGalleryPreview();
        });

        rootView.findViewById(R.id.imagebutton_bottombar_launchfilter).setOnClickListener(v -> {
            handleCameraButton(CameraButton.FILTER);
        });

        // The mode buttons only change the view model; the isPhotoMode observer then updates the
        // alphas and the shutter.
        cameraModeButton.setOnClickListener(v -> {
            viewModel.setPhotoMode(true);
        });

        videoModeButton.setOnClickListener(v -> {
            viewModel.setPhotoMode(false);
        });

        return rootView;
    }

    public final void openGalleryPreview() {
        // launch gallery preview activity
        Activity activity = getActivity();
        // A detached fragment has no activity to start the preview from, so the tap is dropped.
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, ActivityGalleryPreview.class);
        startActivity(intent);

        // Takes effect only right after the start it animates.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public final void handleCameraButton(CameraButton button) {
        // instanceof is false for a null activity, so a detached fragment, or a host without the
        // listener, ignores the tap.
        if (getActivity() instanceof OnCameraButtonListener) {
            ((OnCameraButtonListener) getActivity()).onClick(this, button);
        }
    }

    /**
     * Sets the shutter icon, the enabled flags and the side-control visibility from the mode and
     * the record state. Photo mode always shows the plain photo icon and ignores the given state.
     * In video mode the animated icon runs once per transition. RECORDING to STOPPING starts
     * stop-to-record, and the following STOPPING to IDLE leaves it alone. Likewise STARTING then
     * RECORDING animates only once.
     */
    public final void updateRecordState(RecordState state) {
        // Reads the mode from the view model, not from the caller. The view model's constructor
        // seeds it with true, so it has a value from the start.
        Boolean isPhotoMode = viewModel.isPhotoMode().getValue();

        if (isPhotoMode) {
            cameraButton.setImageResource(R.drawable.photo);
            cameraButton.setEnabled(true);
            toggleButton.setEnabled(true);

            galleryContainer.setVisibility(View.VISIBLE);
            filterButtonContainer.setVisibility(View.VISIBLE);
            // Storing null means no record state is tracked in photo mode, so after a switch to
            // video the early return below cannot match.
            state = null;

        } else {
            // Repeated states are skipped so the icon animation is not restarted.
            if (this.recordState == state) {
                return;
            }

            if ((state == RecordState.IDLE) || (state == RecordState.STOPPING)) {
                // Coming from photo mode, the icon is set without starting its animation.
                if (this.recordState == null) {
                    cameraButton.setImageResource(R.drawable.ic_record_to_stop);
                } else if (state == RecordState.STOPPING || this.recordState != RecordState.STOPPING) {
                    cameraButton.setImageResource(R.drawable.ic_stop_to_record);
                    ((AnimatedVectorDrawable) cameraButton.getDrawable()).start();
                }

                // Only the control set shown for the current launched state is toggled.
                if (GoldCamera.getInstance().getAppState().isLaunched()) {
                    galleryViewContainer.setVisibility(View.VISIBLE);
                    launchFilterContainer.setVisibility(View.VISIBLE);

                } else {
                    galleryContainer.setVisibility(View.VISIBLE);
                    filterButtonContainer.setVisibility(View.VISIBLE);
                }

                toggleButton.setSoundEffectsEnabled(true);

            } else {
                if ((state == RecordState.STARTING) || (this.recordState != RecordState.STARTING)) {
                    cameraButton.setImageResource(R.drawable.ic_record_to_stop);
                    ((AnimatedVectorDrawable) cameraButton.getDrawable()).start();
                }

                if (GoldCamera.getInstance().getAppState().isLaunched()) {
                    galleryViewContainer.setVisibility(View.INVISIBLE);
                    launchFilterContainer.setVisibility(View.INVISIBLE);

                } else {
                    // INVISIBLE keeps the hidden controls' layout space, so the bar does not
                    // reflow during a recording.
                    galleryContainer.setVisibility(View.INVISIBLE);
                    filterButtonContainer.setVisibility(View.INVISIBLE);
                }

                // Switch-camera taps make no click sound while recording is starting or running.
                toggleButton.setSoundEffectsEnabled(false);
            }

            // Only the settled states IDLE and RECORDING accept input. STARTING and STOPPING
            // disable the shutter and switch buttons so they cannot be tapped mid-transition.
            if ((state == RecordState.IDLE) || (state == RecordState.RECORDING)) {
                cameraButton.setEnabled(true);
                toggleButton.setEnabled(true);
            } else {
                cameraButton.setEnabled(false);
                toggleButton.setEnabled(false);
            }

            // The mode buttons are shown only while idle, so the mode cannot be changed during a
            // recording.
            if (state == RecordState.IDLE) {
                cameraModeButton.setVisibility(View.VISIBLE);
                videoModeButton.setVisibility(View.VISIBLE);
            } else {
                cameraModeButton.setVisibility(View.GONE);
                videoModeButton.setVisibility(View.GONE);
            }
        }

        this.recordState = state;
    }

    /**
     * Returns the gallery button of whichever control set the app's launched state makes visible.
     */
    public ImageButton getGalleryButton() {
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            return launchGalleryButton;
        }

        return galleryButton;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = requireActivity();
        // Scoped to the activity, so the activity and this fragment reach the same instance, and
        // its values outlive this fragment's view.
        viewModel = ViewModelProviders.of(activity).get(BottomBarViewModel.class);

        // Reset on every call, so each time this runs the badge starts at 0 and hidden.
        viewModel.setBadgeCount(0);
        viewModel.setBadgeVisible(false);

        // Observers bind to the view lifecycle, so they stop when the view is destroyed and do not
        // pile up when it is recreated.
        viewModel.isBadgeVisible().observe(getViewLifecycleOwner(), visible -> {
            int visibility = (visible != null && visible) ? View.VISIBLE : View.GONE;

            badgeTextView.setVisibility(visibility);
            launchBadgeTextView.setVisibility(visibility);
        });

        viewModel.getBadgeCount().observe(getViewLifecycleOwner(), number -> {
            if (number != null) {
                badgeTextView.setText(number.toString());
                launchBadgeTextView.setText(number.toString());
            }
        });

        viewModel.getOrientation().observe(getViewLifecycleOwner(), orientation -> {
            if (orientation == null) {
                return;
            }

            // rotationBy adds the same delta to every view, so views that start at equal rotation
            // end at equal rotation. The delta is whatever MathUtils.getShortestRotation returns
            // from the first view's angle to the target angle.
            final float currentRotation = buttonList.get(0).getRotation();
            float rotateBy = MathUtils.getShortestRotation(currentRotation, orientation.getAngle());

            for (View v : buttonList) {
                v.animate().rotationBy(rotateBy).setDuration(200).start();
            }
        });

        viewModel.isBarVisible().observe(getViewLifecycleOwner(), isVisible -> {
            if ((isVisible != null) && isVisible) {
                // Acts only on a real change of visibility, so repeated values do not replay the
                // slide animation. A root that is GONE is left untouched either way.
                if (rootView.getVisibility() == View.INVISIBLE) {
                    rootView.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.bottom_up);
                    rootView.startAnimation(animation);
                }
            } else {
                if (rootView.getVisibility() == View.VISIBLE) {
                    rootView.setVisibility(View.INVISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.bottom_down);
                    rootView.startAnimation(animation);
                }
            }
        });

        viewModel.isGeoFeatureDotVisible().observe(getViewLifecycleOwner(), isVisible -> {
            int visibility = (isVisible != null && isVisible) ? View.VISIBLE : View.GONE;

            geoFeatureDot.setVisibility(visibility);
            launchFeatureDot.setVisibility(visibility);
        });

        viewModel.isGalleryFeatureDotVisible().observe(getViewLifecycleOwner(), isVisible -> {
            int visibility = (isVisible != null && isVisible) ? View.VISIBLE : View.GONE;

            galleryFeatureDot.setVisibility(visibility);
            galleryFeatureDotView.setVisibility(visibility);
        });

        // In photo mode the state passed on is null. In video mode the current record state is
        // re-applied; right after photo mode recordState is null, so the icon is set without
        // animating.
        viewModel.isPhotoMode().observe(getViewLifecycleOwner(), isPhotoMode -> {
            RecordState state = null;

            if (isPhotoMode) {
                cameraModeButton.setImageAlpha(255);
                videoModeButton.setImageAlpha(103);
            } else {
                cameraModeButton.setImageAlpha(103);
                videoModeButton.setImageAlpha(255);
                state = viewModel.getRecordState().getValue();
            }
            updateRecordState(state);
        });

        // Both this observer and the mode observer call updateRecordState. On registration each
        // receives the current value, so the shutter is set up at once.
        viewModel.getRecordState().observe(getViewLifecycleOwner(), this::updateRecordState);

        // The launched state is checked once here and is not revisited while the view exists.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            launchViewsGroup.setVisibility(View.VISIBLE);

            defaultViewsGroup.setVisibility(View.INVISIBLE);

            toggleButton.setVisibility(View.INVISIBLE);
        }
    }
}
