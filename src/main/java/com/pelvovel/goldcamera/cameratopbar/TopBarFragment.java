/*
 * Builds the camera's top bar of buttons and keeps it in step with a view model shared at activity
 * scope. onCreateView inflates the layout, finds the buttons and wraps the flash, timer and HDR
 * buttons in controllers. onActivityCreated then wires the two-way sync: taps on a controller are
 * written to the view model, and view-model values are pushed back into the controllers. The same
 * fragment serves two layouts chosen by the app's launched flag, hiding one set of buttons or the
 * other. The bar's visibility, its rotation, the mode-based enabling and the dimming during
 * recording all follow LiveData observers.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityPrivacyPolicy;
import com.pelvovel.goldcamera.activity.FeedbackActivity;
import com.pelvovel.goldcamera.camera.CameraButton;
import com.pelvovel.goldcamera.camera.OnCameraButtonListener;
import com.pelvovel.goldcamera.common.RecordState;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class TopBarFragment extends Fragment {

    public View rootView;

    public ImageButton flashButton;
    public ImageButton launchFlashButton;
    public ImageButton timerButton;
    public ImageButton hdrButton;
    public ImageButton settingsButton;
    public ImageButton launchSettingsButton;
    public ImageButton effectButton;
    public ImageButton modeButton;
    public ImageButton launchToggleButton;
    public ImageButton toggleButton;
    public ImageButton openButton;

    public TextView titleView;

    /**
     * Holds the eight buttons that both collapse with the toggle and rotate with the device; the
     * toggle and open buttons are outside it and are rotated separately.
     */
    public List<ImageButton> buttons;

    public FlashController flashController;
    public TimerController timerController;
    public HdrController hdrController;

    public TopBarViewModel viewModel;

    public ImageButton getEffectButton() {
        return effectButton;
    }

    public ImageButton getModeButton() {
        return modeButton;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The provider is scoped to the activity, so the activity and any other fragment of it
        // that asks the same way get this same view model instance.
        viewModel = ViewModelProviders.of(requireActivity()).get(TopBarViewModel.class);

        viewModel.isBarVisible().observe(getViewLifecycleOwner(), (visible) -> {
            if (visible != null && visible) {
                // The animation only runs when the visibility actually changes, so repeated true
                // or false values do not replay the slide.
                if (rootView.getVisibility() == View.INVISIBLE) {
                    rootView.setVisibility(View.VISIBLE);

                    Animation animation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.slide_in_down);
                    rootView.startAnimation(animation);
                }

            } else {
                if (rootView.getVisibility() == View.VISIBLE) {
                    rootView.setVisibility(View.INVISIBLE);

                    Animation animation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.slide_out_up);
                    rootView.startAnimation(animation);
                }
            }
        });

        viewModel.getOrientation().observe(getViewLifecycleOwner(), (orientation) -> {
            if (orientation != null) {
                // The rotation is taken from the toggle button's current angle and applied as the
                // same delta to every listed button, so all of them are expected to share the
                // toggle's angle.
                float rotation = MathUtils.getShortestRotation(toggleButton.getRotation(), orientation.getAngle());

                for (ImageButton b : buttons) {
                    b.animate().rotationBy(rotation).setDuration(200).start();
                }

                toggleButton.animate().rotationBy(rotation).setDuration(200).start();

                // In landscape the open button turns toward reverse landscape instead.
                if (orientation == ScreenOrientation.LANDSCAPE) {
                    openButton.animate()
                            .rotationBy(MathUtils.getShortestRotation(openButton.getRotation(),
                                    ScreenOrientation.REVERSE_LANDSCAPE.getAngle()))
                            .setDuration(200).start();
                } else {
                    openButton.animate()
                            .rotationBy(MathUtils.getShortestRotation(openButton.getRotation(),
                                    orientation.getAngle()))
                            .setDuration(200).start();
                }
            }
        });

        // A stored flash value of AUTO that arrives while the flash is unavailable or locked is
        // turned into OFF by the controller, which reports OFF through its listener; the view
        // model then holds OFF, and that second update sets OFF again with no further report.
        viewModel.getFlashState().observe(getViewLifecycleOwner(), flashController::setState);
        viewModel.getHdrState().observe(getViewLifecycleOwner(), hdrController::setState);
        viewModel.getTimerState().observe(getViewLifecycleOwner(), timerController::setState);

        // Taps reach the view model flagged as coming from a button; the observers above feed
        // values back through setState, which for HDR and timer never calls these listeners.
        flashController.setOnChangeListener((s) -> viewModel.setFlashState(s, true));
        hdrController.setOnChangeListener((s) -> viewModel.setHdrState(s, true));
        timerController.setOnChangeListener((s) -> viewModel.setTimerState(s, true));

        // A null or false value hides the flash button and makes it unclickable; this acts on
        // whichever button the controller currently holds, which is the launch flash button in the
        // launched layout.
        viewModel.isFlashVisible().observe(getViewLifecycleOwner(), (visible) -> {
            if (visible != null && visible) {
                flashController.setVisibility(true);

            } else {
                flashController.setVisibility(false);
            }
        });

        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            flashButton.setVisibility(View.GONE);
            timerButton.setVisibility(View.GONE);
            hdrButton.setVisibility(View.GONE);
            effectButton.setVisibility(View.GONE);
            modeButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            toggleButton.setVisibility(View.GONE);
            // The flash controller is moved onto the launch layout's flash button, so the mode and
            // visibility logic keeps working once the standard flash button is gone.
            flashController.changeFlashButton(launchFlashButton);

        } else {
            // In the standard layout only the launch-specific controls are hidden, leaving the
            // full button row.
            openButton.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            launchFlashButton.setVisibility(View.GONE);
            launchToggleButton.setVisibility(View.GONE);
            launchSettingsButton.setVisibility(View.GONE);
        }

        // Each observer reads the other LiveData's current value; the view model seeds photo mode
        // and AR mode in its constructor, so the unboxed booleans have values on first dispatch.
        viewModel.getPhotoMode().observe(getViewLifecycleOwner(), (photoMode) ->
                updateModeButtons(photoMode, viewModel.getARMode().getValue()));
        viewModel.getARMode().observe(getViewLifecycleOwner(), (arMode) ->
                updateModeButtons(viewModel.getPhotoMode().getValue(), arMode));

        viewModel.getRecordState().observe(getViewLifecycleOwner(), (recordState) -> {
            if (recordState == RecordState.IDLE) {
                // Any SecurityException thrown by the volume calls is logged and swallowed, so the
                // button updates below still run.
                try {
                    AudioManager audioManager = (AudioManager)
                            requireActivity().getSystemService(Context.AUDIO_SERVICE);

                    // From API 23 (M) on, the stream is unmuted with adjustStreamVolume; older
                    // versions use setStreamMute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
                                AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                    }
                } catch (SecurityException se) {
                    Timber.e(se);
                }

                // Alpha 255 of 255 is fully opaque; together with setEnabled(true) this restores
                // the settings and open buttons once recording stops.
                settingsButton.setImageAlpha(255);
                settingsButton.setEnabled(true);

                launchSettingsButton.setImageAlpha(255);
                launchSettingsButton.setEnabled(true);

                openButton.setImageAlpha(255);
                openButton.setEnabled(true);

            } else if (recordState == RecordState.RECORDING) {
                try {
                    AudioManager audioManager = (AudioManager)
                            requireActivity().getSystemService(Context.AUDIO_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
                                AudioManager.ADJUST_MUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                    }
                } catch (SecurityException se) {
                    Timber.e(se);
                }

                // During recording the buttons are drawn at alpha 103 of 255 (about 40%) and
                // disabled, so settings and the open action cannot be used mid-recording.
                settingsButton.setImageAlpha(103);
                settingsButton.setEnabled(false);

                launchSettingsButton.setImageAlpha(103);
                launchSettingsButton.setEnabled(false);

                openButton.setImageAlpha(103);
                openButton.setEnabled(false);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.camera_top_bar, container, false);

        // The list is refilled each time the view is created, so it never holds buttons from an
        // earlier view.
        buttons = new ArrayList<>();

        flashButton = rootView.findViewById(R.id.flashButton);
        launchFlashButton = rootView.findViewById(R.id.imagebutton_topbar_launchflash);
        timerButton = rootView.findViewById(R.id.timerButton);
        hdrButton = rootView.findViewById(R.id.hdrButton);
        settingsButton = rootView.findViewById(R.id.settingsButton);
        launchToggleButton = rootView.findViewById(R.id.imagebutton_topbar_launchcameratoggle);
        effectButton = rootView.findViewById(R.id.effectButton);
        modeButton = rootView.findViewById(R.id.modeButton);
        toggleButton = rootView.findViewById(R.id.toggleButton);
        launchSettingsButton = rootView.findViewById(R.id.imagebutton_topbar_launchsettings);
        openButton = rootView.findViewById(R.id.imagebutton_topbar_open);
        titleView = rootView.findViewById(R.id.textview_topbar_title);
        buttons.add(flashButton);
        buttons.add(timerButton);
        buttons.add(hdrButton);
        buttons.add(effectButton);
        buttons.add(modeButton);
        buttons.add(settingsButton);
        buttons.add(launchToggleButton);
        buttons.add(launchFlashButton);

        Context context = requireContext();

        // The controllers are built here, before onActivityCreated, which relies on them already
        // existing when it registers observers and listeners.
        flashController = new FlashController(flashButton, context);
        timerController = new TimerController(timerButton, context);
        hdrController = new HdrController(hdrButton, context);

        // The toggle controller is not stored in a field; it stays alive through the click
        // listener it sets on the toggle button.
        new ToggleController(toggleButton, buttons, context);

        // The tap is forwarded only if the host activity implements OnCameraButtonListener;
        // otherwise it is ignored.
        openButton.setOnClickListener((View v) -> {
            if (getActivity() instanceof OnCameraButtonListener) {
                ((OnCameraButtonListener) getActivity()).onClick(this, CameraButton.OPEN);
            }
        });

        launchToggleButton.setOnClickListener((View v) -> {
            if (getActivity() instanceof OnCameraButtonListener) {
                ((OnCameraButtonListener) getActivity()).onClick(this, CameraButton.SWITCH_CAMERA);
            }
        });

        launchSettingsButton.setOnClickListener((v) -> showSettingsPopup());
        settingsButton.setOnClickListener((v) -> showSettingsPopup());

        return rootView;
    }

    /**
     * In the launched layout this opens a dropdown with the version, links and feedback; otherwise
     * it opens the privacy-policy activity instead.
     */
    public final void showSettingsPopup() {
        FragmentActivity activity = getActivity();
        if (activity != null) {

            if (GoldCamera.getInstance().getAppState().isLaunched()) {
                View contentView = LayoutInflater.from(activity).inflate(
                        R.layout.popupwindow_settings, null);

                // These defaults stay in place if either lookup throws, giving "v. 0, 0";
                // otherwise, for example, version "1.2" and device id 42 give "v. 1.2, 42".
                String version = "0";
                int deviceId = 0;

                try {
                    version = activity.getPackageManager().getPackageInfo(
                            activity.getPackageName(), 0).versionName;

                    deviceId = GoldCamera.getInstance().getUserRepository().getUser().getDeviceId();

                } catch (Exception e) {
                    Timber.e(e);
                }

                TextView tv = contentView.findViewById(R.id.textview_settings_version);
                tv.setText(String.format(Locale.US, "v. %s, %d", version, deviceId));

                contentView.findViewById(R.id.button_settings_privacy).setOnClickListener((view) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://legal.example/privacypolicy.html"));
                    startActivity(intent);
                });

                contentView.findViewById(R.id.button_settings_terms).setOnClickListener((view) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://legal.example/termsofuse.html"));
                    startActivity(intent);
                });

                contentView.findViewById(R.id.button_settings_permissions).setOnClickListener((view) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                });

                contentView.findViewById(R.id.button_settings_feedback).setOnClickListener((view) -> {
                    startActivity(new Intent(activity, FeedbackActivity.class));
                });

                // Create the popup window.
                PopupWindow window = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, true);

                // The popup is anchored to the launch settings button; the standard settings
                // button is hidden in the launched layout, so only the launch button leads here.
                window.showAsDropDown(launchSettingsButton);

            } else {
                Intent intent = new Intent(activity, ActivityPrivacyPolicy.class);
                startActivity(intent);
                // The 0 exit-animation resource leaves the outgoing screen without an animation
                // while the new one slides in from the right.
                activity.overridePendingTransition(R.anim.slide_in_right, 0);
            }
        }
    }

    /**
     * Has an effect only in the standard layout. Photo mode enables the timer and HDR buttons, and
     * AR mode disables the effect and mode buttons; dimmed buttons are drawn at alpha 103.
     */
    public final void updateModeButtons(boolean photoMode, boolean ARMode) {
        if (!GoldCamera.getInstance().getAppState().isLaunched()) {
            if (photoMode) {
                timerButton.setImageAlpha(255);
                hdrButton.setImageAlpha(255);

                timerButton.setEnabled(true);
                hdrButton.setEnabled(true);

            } else {
                timerButton.setImageAlpha(103);
                hdrButton.setImageAlpha(103);

                timerButton.setEnabled(false);
                hdrButton.setEnabled(false);
            }

            if (ARMode) {
                effectButton.setImageAlpha(103);
                modeButton.setImageAlpha(103);

                effectButton.setEnabled(false);
                modeButton.setEnabled(false);

            } else {
                effectButton.setImageAlpha(255);
                modeButton.setImageAlpha(255);

                effectButton.setEnabled(true);
                modeButton.setEnabled(true);
            }

            // Photo mode is passed as "available" and AR mode as "locked", so the flash can offer
            // AUTO only in photo mode outside AR.
            flashController.setModes(photoMode, ARMode);
        }
    }
}
