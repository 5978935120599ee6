/*
 * Keeps two sources of check-in data for the gallery and pushes the one the time-travel toggle
 * selects into the view model: a live check-in from the device location, and a time-travel
 * check-in built from a photo's EXIF place and date. The constructor starts a live check-in for an
 * empty location and observes the toggle. updateLocation swaps in a newer live request, and
 * runTimeTravelCheckin starts a new time-travel request for each photo. Observers are registered
 * forever and compare their captured request with the current field, so results from superseded
 * requests are dropped or only fill a gap. Each path also updates the loading timer and the alert
 * monitor.
 */
package com.pelvovel.goldcamera.gallery;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.Observer;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.common.TimeZoneMapper;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelController;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelRequest;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class GalleryCheckinController {

    public TimeTravelController timeTravelController;
    public TimeTravelRequest timeTravelRequest;
    /**
     * Result of the latest successful time-travel request. It is reset to null for each new photo,
     * so the toggle shows a loading state rather than the previous photo's check-in.
     */
    public Checkin timeTravelCheckin;

    public CheckinController checkinController;
    public Checkin checkin;
    public CheckinRequest checkinRequest;
    /**
     * Set once the first accepted live check-in arrives and never cleared in this class.
     */
    public boolean checkinReceived;

    public String city;
    /**
     * Place and date of the current photo, replaced by the request's own copy once the time-travel
     * request exists. Callers see it only while time travel is on.
     */
    public SpaceTimeLocation spaceTimeLocation;

    public GalleryCheckinViewModel viewModel;
    public LoadingStatus loadingStatus;
    public AlertMonitor alertMonitor;
    public boolean timeTravelOn;

    public GalleryCheckinController(CameraPlusPlatform platform, GalleryCheckinViewModel viewModel, LoadingStatus loadingStatus,
                                   AlertMonitor alertMonitor) {
        checkinController = platform.getCheckinController();
        timeTravelController = platform.getTimeTravelController();
        this.viewModel = viewModel;

        this.loadingStatus = loadingStatus;
        this.alertMonitor = alertMonitor;

        // The toggle value is set before its observer is registered below, so observeForever
        // delivers it at once and timeTravelOn is assigned before the constructor returns.
        viewModel.setUseTimeTravel(platform.getAppConfig().isTimeTravelDefaultEnabled());

        // Initialize Checkin
        if (!timeTravelOn) {
            // Show loading only when time travel is off on start
            loadingStatus.startLoadingTimer("First checkin");
        }
        // Starts with an empty location so a check-in can arrive before any fix; updateLocation
        // replaces this request once a real location comes in.
        CheckinRequest request = checkinController.updateCheckin(new GeoLocation());
        checkinRequest = request;
        // An anonymous class rather than a lambda, so the observer can pass itself to
        // handleCheckin, which detaches it when the request completes.
        final Observer<Checkin> observer = new Observer<Checkin>() {
            @Override
            public void onChanged(@Nullable Checkin checkin) {
                handleCheckin(checkin, request, this);
            }
        };
        request.getCheckin().observeForever(observer);

        viewModel.shouldUseTimeTravel().observeForever(timeTravelOn -> {
            GalleryCheckinController.this.timeTravelOn = timeTravelOn;
            if (timeTravelOn) {
                // A cached time-travel check-in is shown immediately. Otherwise the screen is
                // cleared and a loading timer waits for runTimeTravelCheckin's result.
                if (timeTravelCheckin != null) {
                    loadingStatus.finishLoadingTimer();
                    viewModel.updateCheckin(timeTravelCheckin, false, false);
                } else {
                    loadingStatus.startLoadingTimer("Time travel checkin", 12000);
                    viewModel.clearCheckin();
                    viewModel.showPlaceholders();
                }
            } else {
                // Loading restarts only while the live request still has no location. A request
                // with a location passes its incomplete state as the third argument.
                if (!checkinRequest.isComplete() && !checkinRequest.getGeoLocation().isLocationSet()) {
                    loadingStatus.startLoadingTimer("First checkin");
                }
                if (checkinRequest.getGeoLocation().isLocationSet()) {
                    viewModel.updateCheckin(checkin, false, !checkinRequest.isComplete());
                } else {
                    viewModel.updateCheckin(checkin, false);
                }
            }
            alertMonitor.setTimeTravelOn(timeTravelOn);
            alertMonitor.updateAlertBoxIfNeeded();
        });
    }

    /**
     * Called for every emission of a live request, including requests that updateLocation has
     * already replaced.
     */
    public final void handleCheckin(Checkin checkin, CheckinRequest request, Observer<Checkin> observer) {
        // Once its request has finished, the observer is detached, so a completed request stops
        // feeding this controller.
        if (request.isComplete()) {
            request.getCheckin().removeObserver(observer);
        }

        if (checkin != null) {
            if (!timeTravelOn) loadingStatus.finishLoadingTimer();

            // Accepts the newest request's result, or an older request's result while the newest
            // is still incomplete, so the screen is not left empty during a location change. An
            // older result that arrives after the newest completes is ignored.
            if (request == checkinRequest || !checkinRequest.isComplete()) {
                this.checkin = checkin;
                timeTravelController.setCurrentCheckin(true, checkin, null);
                if (!checkinReceived) {
                    checkinReceived = true;
                }
                if (!timeTravelOn) {
                    // Requests built from a real location use the three-argument form with false;
                    // the initial empty-location request uses the two-argument form.
                    if (request.getGeoLocation().isLocationSet()) {
                        viewModel.updateCheckin(checkin, false, false);
                    } else {
                        viewModel.updateCheckin(checkin, false);
                    }
                }
            }
        }
    }

    @Nullable
    public SpaceTimeLocation getSpaceTimeLocation() {
        // Null while time travel is off, so callers fall back to live data.
        return timeTravelOn ? spaceTimeLocation : null;
    }

    @Nullable
    public String getCity() {
        return timeTravelOn ? city : null;
    }

    public boolean isUsingTimeTravelCheckin() {
        // True when time travel is shown but the live check-in is a different object from the
        // time-travel one, compared by reference.
        return isShowingTimeTravel() && checkin != timeTravelCheckin;
    }

    public boolean isShowingTimeTravel() {
        // Unboxes the hide-toggle value, which the view model's constructor sets to false, so the
        // first read is not null.
        return timeTravelOn && !viewModel.shouldHideToggle().getValue();
    }

    public void updateLocation(GeoLocation location) {
        // Null and unset locations are ignored. If the check-in controller hands back the request
        // already held, no second observer is added.
        if (location != null && location.isLocationSet()) {
            CheckinRequest request = checkinController.updateCheckin(location);
            if (checkinRequest != request) {
                checkinRequest = request;
                if (!timeTravelOn) {
                    viewModel.showPlaceholders();
                }
                final Observer<Checkin> observer = new Observer<Checkin>() {
                    @Override
                    public void onChanged(@Nullable Checkin checkin) {
                        handleCheckin(checkin, request, this);
                    }
                };
                request.getCheckin().observeForever(observer);
            }
        }
    }

    /**
     * Reads the photo's EXIF data, derives its place and capture date, displays them, and starts a
     * time-travel request for that place and time. A photo whose EXIF cannot be opened is skipped,
     * and the previous state is left as it was.
     */
    public void runTimeTravelCheckin(ImageAlbumsUtils.GalleryPhoto photo) {
        if (photo != null) {
            ExifInterface exifInterface;
            if (photo.getRealPath() == null) {
                exifInterface = ImageAlbumsUtils.getInstance().getExifInterface(photo);
            } else {
                try {
                    exifInterface = new ExifInterface(photo.getRealPath());
                } catch (Exception e) {
                    Timber.e(e);
                    exifInterface = null;
                }
            }

            if (exifInterface != null) {
                GeoLocation geoLocation = new GeoLocation();
                double[] latLong = exifInterface.getLatLong();
                // Place names from the EXIF user comment are used only when EXIF also carries
                // coordinates.
                if (latLong != null && latLong.length >= 2) {
                    geoLocation.setLatitude(latLong[0]);
                    geoLocation.setLongitude(latLong[1]);

                    ExifMetadata exifMetadata = ExifMetadata.deserialize(exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT));
                    if (exifMetadata != null) {
                        geoLocation.setCity(exifMetadata.getCity());
                        geoLocation.setState(exifMetadata.getState());
                        geoLocation.setCountry(exifMetadata.getCountry());
                    }
                }
                // Falls back to the gallery's own coordinates when EXIF has none; if those are
                // unset too, the no-EXIF-location alert is raised below.
                if (!geoLocation.isLocationSet()) {
                    geoLocation.setLatitude(photo.getLatitude());
                    geoLocation.setLongitude(photo.getLongitude());
                }

                // The EXIF date-time tag is parsed with colons in the date part, in the device's
                // default zone because the formatter has no zone set. An unparsable string leaves
                // the date unchanged, and a missing tag uses the current time.
                if (!photo.isRealDateAvailable()) {
                    String dateString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                    if (dateString != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                        try {
                            Date date = formatter.parse(dateString);
                            photo.setDateTaken(date);
                        } catch (ParseException e) {
                            Timber.e(e);
                        }
                    } else {
                        photo.setDateTaken(new Date());
                    }
                }

                // The time zone is looked up from the coordinates only when a location is known;
                // otherwise it is null.
                spaceTimeLocation = geoLocation.isLocationSet() ? new SpaceTimeLocation(geoLocation, photo.getDateTaken(), TimeZone.getTimeZone
                        (TimeZoneMapper.fromLocation(geoLocation.getLatitude(), geoLocation.getLongitude()))) :
                        new SpaceTimeLocation(geoLocation, photo.getDateTaken(), null);
                viewModel.setPhotoInfo(spaceTimeLocation);
                city = geoLocation.getCity();

                // Cleared so the toggle observer does not show the previous photo's check-in while
                // the new request runs.
                timeTravelCheckin = null;

                if (timeTravelOn) {
                    loadingStatus.startLoadingTimer(String.format(Locale.US, "Time travel checkin for (%f, %f) at %s", geoLocation.getLatitude(),
                            geoLocation.getLongitude(), spaceTimeLocation.getDate()), 12000);
                    viewModel.clearCheckin();
                }

                final TimeTravelRequest request = timeTravelController.createRequest(spaceTimeLocation);
                if (!request.isComplete()) {
                    viewModel.showPlaceholders();
                }
                // Stored before the observers are attached. Each observer compares against this
                // field, so callbacks from an earlier photo's request do nothing once a newer
                // photo is processed.
                timeTravelRequest = request;
                spaceTimeLocation = request.getSpaceTimeLocation();
                // On success the check-in is stored and shown only when the toggle is on; a failed
                // result just ends loading.
                request.getResult().observeForever(timeTravelResult -> {
                    if (timeTravelResult != null) {
                        if (timeTravelRequest == request) {
                            if (timeTravelOn) {
                                loadingStatus.finishLoadingTimer();
                            }
                            if (timeTravelResult.isSuccess()) {
                                timeTravelCheckin = timeTravelResult.getCheckin();
                                if (timeTravelOn) {
                                    viewModel.updateCheckin(timeTravelCheckin, false, false);
                                }
                            }
                        }
                    }
                });

                // When the request reports an updated location, the display is refreshed. The
                // shown place comes from the spaceTimeLocation field taken from the request, and
                // the city comes from the update.
                request.getGeoLocationLiveData().observeForever(updatedLocation -> {
                    if (timeTravelRequest == request) {
                        viewModel.setPhotoInfo(spaceTimeLocation);
                        city = updatedLocation.getCity();
                    }
                });

                // Runs only after both observers are attached, so no result is emitted before they
                // exist.
                timeTravelController.runRequest(request);

                // The alert reflects whether neither EXIF nor the gallery supplied coordinates.
                alertMonitor.setNoExifLocation(!geoLocation.isLocationSet());
                alertMonitor.setTimeTravelOn(timeTravelOn);
                alertMonitor.updateAlertBoxIfNeeded();
            }
        }
    }
}
