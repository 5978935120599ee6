/*
 * Builds the gallery screen and hands its buttons, bars and pager to other code through public
 * fields and getters, so that code can attach behavior. onCreateView inflates the layout and looks
 * up every view. onActivityCreated runs later and relies on those lookups: it ties the views to
 * the activity-scoped GalleryViewModel, whose LiveData drives the animated top and bottom bars,
 * the badge and the feature dot. In launched mode it also swaps the album and more buttons for a
 * launch group and wires a settings popup. A hidden multi-tap on a log button offers the platform
 * log file as an e-mail attachment.
 */
package com.pelvovel.goldcamera.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityPrivacyPolicy;
import com.pelvovel.goldcamera.activity.FeedbackActivity;
import com.pelvovel.goldcamera.root.R;

import java.util.Locale;

import timber.log.Timber;

public class GalleryFragment extends Fragment {

	public ViewGroup filterButtonContainer;
	public ImageButton backButton;
	public ImageButton albumButton;
	public ImageButton moreButton;
	public ImageButton filterButton;
	public TextView badgeTextView;
	public ImageButton shareButton;
	public ImageButton editButton;
	public ImageButton deleteButton;
	public View bottomBar;
	public ViewPager photoViewPager;
	public View topBar;
	/**
	 * Read once in onActivityCreated and not updated afterwards; it picks the bar animations and
	 * whether the back button's rotation is reset.
	 */
	public int configOrientation;
	public ImageView timeTravelFeatureDot;
	public Group launchGroup;
	public ImageButton settingsButton;
	public TextView filterLabel;
	public ImageButton launchMoreButton;
	public TextView titleTextView;

	/**
	 * Fragments need a public no-argument constructor so the system can recreate them.
	 */
	public GalleryFragment() {
	}

	@Nullable
	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.gallery, container, false);

		filterButtonContainer = v.findViewById(R.id.filterButtonContainer);

		backButton = v.findViewById(R.id.backButton);
		albumButton = v.findViewById(R.id.albumButton);
		moreButton = v.findViewById(R.id.moreButton);
		filterButton = v.findViewById(R.id.filterButton);
		badgeTextView = v.findViewById(R.id.badgeTextView);
		shareButton = v.findViewById(R.id.shareButton);
		editButton = v.findViewById(R.id.editButton);
		deleteButton = v.findViewById(R.id.deleteButton);
		topBar = v.findViewById(R.id.topBar);
		bottomBar = v.findViewById(R.id.bottomBar);
		photoViewPager = v.findViewById(R.id.photoViewPager);
		Button sendLogsButton = v.findViewById(R.id.sendLogsButton);
		timeTravelFeatureDot = v.findViewById(R.id.timeTravelFeatureDot);
		launchGroup = v.findViewById(R.id.group_gallery_launch);
		launchMoreButton = v.findViewById(R.id.imagebutton_gallery_launchmore);
		settingsButton = v.findViewById(R.id.imagebutton_gallery_settings);
		filterLabel = v.findViewById(R.id.textview_gallery_filter);
		titleTextView = v.findViewById(R.id.textview_gallery_title);

		// Five taps, each within two seconds of the previous one, send the log file by e-mail.
		sendLogsButton.setOnClickListener(view -> {
			// Each tap compares its time with the previous tap only. Example: taps at 0 s, 1.5 s,
			// 3 s, 4.2 s and 5.9 s count 1 to 5 and send on the fifth, while any gap of 2 s or
			// more restarts the count at 1.
			long tapCountTime = System.currentTimeMillis();
			// On the very first tap lastTapTime is still 0, so the gap is huge and counting starts
			// at 1.
			if (tapCountTime - lastTapTime >= 2000) {
				tapCount = 1;
			} else {
				tapCount++;
				// Only the tap that makes the count exactly 5 sends the logs. A sixth quick tap
				// moves the count to 6 and does nothing until a two-second pause resets it.
				if (tapCount == 5) {
					// The log file arrives through a callback and may be null, in which case a
					// toast is shown instead of the chooser. The current check-in value is passed
					// along with the request.
					GoldCamera.getInstance().getPlatform().getLogFile(file -> {
						if (file != null) {
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@support.example"});
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " Logs");
							emailIntent.putExtra(Intent.EXTRA_TEXT, "open attachment to see logs");
							emailIntent.setType("message/rfc822");
							// FileProvider turns the private file into a content URI under this
							// authority, and the read-grant flag below lets the chosen mail app
							// open the attachment.
							emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.pelvovel.goldcamera.root.fileprovider", file));
							emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivityForResult(Intent.createChooser(emailIntent, "Choose an Email client :"), 1);
						} else {
							getActivity().runOnUiThread(() -> {
								Toast.makeText(getContext(), "No logs available.", Toast.LENGTH_SHORT).show();
							});
						}
					}, GoldCamera.getInstance().getPlatform().getCheckinController().getCheckin().getValue());
				}
			}
			// Updated on every tap, including ones that reset the count, so each gap is measured
			// from the tap just before.
			lastTapTime = tapCountTime;
		});

		return v;
	}

	/**
	 * Tap state kept across clicks of the log button; it lives on the fragment because the lambda
	 * cannot hold mutable locals.
	 */
	public long lastTapTime;
	public int tapCount;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		configOrientation = getActivity().getResources().getConfiguration().orientation;

		// Scoped to the activity, so this fragment shares one GalleryViewModel instance with other
		// users of that activity. The badge is hidden before the observers attach, so it starts
		// hidden.
		GalleryViewModel viewModel = ViewModelProviders.of(getActivity()).get(GalleryViewModel.class);
		viewModel.setBadgeVisible(false);

		viewModel.areBarsVisible().observe(this, visible -> {
			if (visible != null && visible) {
				// Animates only on a real change, so repeated emissions of the same value leave
				// the bars alone. Only INVISIBLE counts as hidden here, so a bar set to GONE
				// elsewhere is not shown again. A null value takes the hide branch.
				if (topBar.getVisibility() == View.INVISIBLE) {
					int animationResource = (configOrientation == Configuration.ORIENTATION_PORTRAIT)
							? R.anim.slide_in_down
							: R.anim.slide_in_left;

					Animation animation = AnimationUtils.loadAnimation(getActivity(), animationResource);
					topBar.startAnimation(animation);
					topBar.setVisibility(View.VISIBLE);
				}
				if (bottomBar.getVisibility() == View.INVISIBLE) {
					int animationResource = (configOrientation == Configuration.ORIENTATION_PORTRAIT)
							? R.anim.bottom_up
							: R.anim.slide_in_right;

					Animation animation = AnimationUtils.loadAnimation(getActivity(), animationResource);
					bottomBar.startAnimation(animation);
					bottomBar.setVisibility(View.VISIBLE);
				}

			} else {
				if (topBar.getVisibility() == View.VISIBLE) {
					int animationResource = (configOrientation == Configuration.ORIENTATION_PORTRAIT)
							? R.anim.slide_out_up
							: R.anim.slide_out_left;

					Animation animation = AnimationUtils.loadAnimation(getActivity(), animationResource);
					topBar.startAnimation(animation);
					// INVISIBLE rather than GONE keeps the bar's space in the layout and matches
					// the visibility checks that decide when to animate.
					topBar.setVisibility(View.INVISIBLE);
				}
				if (bottomBar.getVisibility() == View.VISIBLE) {
					int animationResource = (configOrientation == Configuration.ORIENTATION_PORTRAIT)
							? R.anim.bottom_down
							: R.anim.slide_out_right;

					Animation animation = AnimationUtils.loadAnimation(getActivity(), animationResource);
					bottomBar.startAnimation(animation);
					bottomBar.setVisibility(View.INVISIBLE);
				}
			}
		});

		viewModel.isBadgeVisible().observe(this, visible -> {
			// Null or false hides the badge with GONE, which removes its space.
			badgeTextView.setVisibility(visible != null && visible
					? View.VISIBLE
					: View.GONE);
		});

		viewModel.getBadgeCount().observe(this, badgeCount -> {
			// A null count leaves the previous text in place.
			if (badgeCount != null) {
				badgeTextView.setText(badgeCount.toString());
			}
		});

		viewModel.isTimeTravelFeatureDotVisible().observe(this, visible -> {
			timeTravelFeatureDot.setVisibility(visible != null && visible
					? View.VISIBLE
					: View.GONE);
		});

		// Launched mode hides the album and more buttons, shows the launch group and adds the
		// settings popup. Outside this mode the settings button gets no listener.
		if (GoldCamera.getInstance().getAppState().isLaunched()) {
			albumButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.GONE);
			launchGroup.setVisibility(View.VISIBLE);
			filterLabel.setText(R.string.all_stickers);

			settingsButton.setOnClickListener(view -> {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}

				// Checked again when tapped. If the app is no longer in launched mode, the tap
				// opens the privacy policy screen with a slide-in from the right instead of the
				// popup.
				if (GoldCamera.getInstance().getAppState().isLaunched()) {
					View customView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_settings, null);
					// Wraps its content and is focusable, so it takes input focus while shown.
					final PopupWindow popUp = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
					String appVersion = "0";
					int userId;
					// Both lookups share one catch, so either failure sets the id to 0. The
					// version stays "0" only when the package lookup itself fails.
					try {
						appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
						userId = GoldCamera.getInstance().getUserRepository().getUser().getDeviceId();
					} catch (Exception e) {
						Timber.e(e);
						userId = 0;
					}
					TextView textView = customView.findViewById(R.id.textview_settings_version);
					// Locale.US keeps the digits in the same form whatever the device locale. The
					// text reads "v. ", then the version, a comma and the user id.
					textView.setText(String.format(Locale.US, "v. %s, %d", appVersion, userId));

					// The privacy and terms buttons open fixed web pages with ACTION_VIEW, which
					// leaves the choice of app to the system.
					customView.findViewById(R.id.button_settings_privacy).setOnClickListener((view2) -> {
						Uri uri = Uri.parse("https://legal.example/privacypolicy.html");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					});

					customView.findViewById(R.id.button_settings_terms).setOnClickListener((view2) -> {
						Uri uri = Uri.parse("https://legal.example/termsofuse.html");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					});

					customView.findViewById(R.id.button_settings_permissions).setOnClickListener((view2) -> {
						// Opens the system details page for this app, built from a "package" URI
						// with the app's own package name.
						Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
						it.setData(uri);
						startActivity(it);
					});

					customView.findViewById(R.id.button_settings_feedback).setOnClickListener((view2) -> {
						Intent feedbackIntent = new Intent(activity, FeedbackActivity.class);
						startActivity(feedbackIntent);
					});


					popUp.showAsDropDown(settingsButton);
				} else {
					Intent intent = new Intent(activity, ActivityPrivacyPolicy.class);
					startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right, 0);
				}
			});

			// In landscape the rotation is reset to 0; in portrait the back button keeps whatever
			// rotation the layout gives it.
			backButton.setImageResource(R.drawable.ic_chevron_right_white_24dp);


			if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				backButton.setRotation(0);
			}

			// When the gallery selector is shown, the title, filter label and filter icon switch
			// to the time-travel text and icon.
			if (GoldCamera.getInstance().getAppState().isShowGallerySelector()) {
				titleTextView.setText(R.string.all_timetravel);
				filterLabel.setText(R.string.all_timetravel);
				filterButton.setImageResource(R.drawable.ic_time_travel);
			}
		}
	}

	/**
	 * These getters return fields filled in onCreateView, so they return null before the view is
	 * created.
	 */
	public ImageButton getBackButton() {
		return backButton;
	}

	public ImageButton getAlbumButton() {
		return albumButton;
	}

	public ImageButton getLaunchMoreButton() {
		return launchMoreButton;
	}

	public ImageButton getMoreButton() {
		return moreButton;
	}

	public ImageButton getFilterButton() {
		return filterButton;
	}

	public ViewGroup getFilterButtonContainer() {
		return filterButtonContainer;
	}

	public TextView getBadgeTextView() {
		return badgeTextView;
	}

	public ImageButton getShareButton() {
		return shareButton;
	}

	public ImageButton getEditButton() {
		return editButton;
	}

	public ImageButton getDeleteButton() {
		return deleteButton;
	}

	public ViewPager getPhotoViewPager() {
		return photoViewPager;
	}

	public View getTopBar() {
		return topBar;
	}

	public View getBottomBar() {
		return bottomBar;
	}
}
