/*
 * Turns location updates into server check-ins while keeping a user session usable. updateCheckin
 * reuses or creates a request, tracking the newest located and the newest unlocated one
 * separately, and queues it on a single-thread executor whose task takes a one-permit semaphore.
 * The task then passes through ensureRegistered, runRequest and prepareSession, which register,
 * refresh or prepare the session and finally call updateCheckinRemote. The permit is held until
 * completeRequest, so a queued request does not start until the previous one has delivered.
 * authAttempted, retryCount and durationReported are shared by all requests.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.TimeController;
import com.pelvovel.cameraplus.sdk.location.ReverseGeocoder;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.userevent.CheckinDurationEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import timber.log.Timber;

public class CheckinController {

    public Context context;
    /**
     * Time of the first updateCheckin call, 0 until then; it is the start point of the one-time
     * duration event.
     */
    public long firstRequestTime;
    /**
     * Once this is set, later passes through ensureRegistered and runRequest call the server
     * instead of returning to prepareSession, which ends the recursion.
     */
    public boolean authAttempted;
    /**
     * Makes the duration event fire at most once per controller.
     */
    public boolean durationReported;
    /**
     * Counts consecutive failed fetches; completeRequest resets it.
     */
    public int retryCount;

    public CheckinRepository checkinRepository;
    public UserRepository userRepository;
    public Executor executor;

    /**
     * Acquired inside the executor task but released in completeRequest, which may run on a
     * callback thread. It therefore covers the asynchronous session and fetch calls, which the
     * executor alone does not.
     */
    public Semaphore semaphore;
    /**
     * Latest request for a set location and latest for no location; each is the candidate for
     * reuse by the next call of the same kind.
     */
    public CheckinRequest locatedRequest;
    public CheckinRequest unlocatedRequest;

    public ReverseGeocoder reverseGeocoder;
    public AppInfo appInfo;
    public TimeController timeController;

    public UserEventReporter eventReporter;

    public CheckinController(CheckinRepository checkinRepository, UserRepository userRepository, ReverseGeocoder reverseGeocoder, AppInfo appInfo, Context context, TimeController timeController, UserEventReporter eventReporter) {
        this.checkinRepository = checkinRepository;
        this.userRepository = userRepository;
        this.reverseGeocoder = reverseGeocoder;
        this.appInfo = appInfo;
        this.context = context;
        this.timeController = timeController;
        this.eventReporter = eventReporter;
        semaphore = new Semaphore(1); // Lets only one checkin request run at a time
        executor = Executors.newSingleThreadExecutor();
    }

    public LiveData<Checkin> getCheckin() {
        return checkinRepository.getCheckinLiveData();
    }

    /**
     * Returns an existing request if it is within 50 m and 30 minutes and is either still running
     * or finished with a result while the session is valid. A request that finished with a null
     * check-in is replaced, so a failure gets retried, and so is a finished one once the session
     * has expired, so the new request refreshes it.
     */
    public synchronized CheckinRequest updateCheckin(@NonNull GeoLocation geoLocation) {
        Timber.v("Update checkin called with location (%f, %f)", geoLocation.getLatitude(), geoLocation.getLongitude());
        CheckinRequest checkinRequest;
        long requestTime = System.currentTimeMillis();
        if (firstRequestTime == 0) {
            firstRequestTime = requestTime;
        }

        // Check if any similar requests exist
        if (geoLocation.isLocationSet()) {
            checkinRequest = locatedRequest;
        } else {
            checkinRequest = unlocatedRequest;
        }
        if (checkinRequest != null && checkinRequest.isSimilarRequest(geoLocation, requestTime)
                && (!checkinRequest.isComplete() || (checkinRequest.getCheckin().getValue() != null && !userRepository.getUser().isSessionExpired()))) {
            Timber.v("Cached checkin found for location (%f, %f)", geoLocation.getLatitude(), geoLocation.getLongitude());
        } else {
            // The new request replaces the stored one of its kind before its task runs, so calls
            // arriving in the meantime reuse it.
            checkinRequest = new CheckinRequest(geoLocation, requestTime);
            CheckinRequest finalCheckinRequest = checkinRequest;
            if (geoLocation.isLocationSet()) {
                locatedRequest = finalCheckinRequest;
            } else {
                unlocatedRequest = finalCheckinRequest;
            }
            executor.execute(() -> {
                // Blocks the single executor thread, so later queued requests also wait behind
                // this one.
                semaphore.acquireUninterruptibly();
                Timber.v("Running checkin request with location (%f, %f)", geoLocation.getLatitude(), geoLocation.getLongitude());
                if (geoLocation.isLocationSet()) {
                    // This is the same GeoLocation object the caller passed in, so the
                    // reverse-geocoded address fields are written onto the caller's object too.
                    GeoLocation location = finalCheckinRequest.getGeoLocation();
                    if (location.isLocationSet() && !location.isLocationInfoSet()) {
                        reverseGeocoder.reverseGeocode(location, resource -> {
                            // Address fields are copied only when the lookup produced them;
                            // registration and the fetch go ahead either way.
                            if (resource.getData().isLocationInfoSet()) {
                                location.setAddress(resource.getData().getAddress());
                                location.setCity(resource.getData().getCity());
                                location.setState(resource.getData().getState());
                                location.setCountry(resource.getData().getCountry());
                            }
                            ensureRegistered(finalCheckinRequest);
                        });
                        // Returning here keeps the permit held while the chain continues from the
                        // geocoder callback; without the return, ensureRegistered would start
                        // twice.
                        return;
                    }
                    ensureRegistered(finalCheckinRequest);
                } else {
                    // Unlocated requests skip geocoding. With no session they register first;
                    // otherwise runRequest checks expiry before fetching.
                    User user = userRepository.getUser();
                    if (user.getSessionId() == null) {
                        ensureRegistered(finalCheckinRequest);
                    } else {
                        runRequest(finalCheckinRequest);
                    }
                }
            });
        }
        return checkinRequest;
    }

    /**
     * Fetches once the session is usable. An expired session, or one the user object says must
     * change for this location, is refreshed first, or is prepared first if no auth attempt has
     * been made yet.
     */
    public final void runRequest(CheckinRequest request) {
        GeoLocation geoLocation = request.getGeoLocation();
        User user = userRepository.getUser();
        if (user.isSessionExpired() || user.shouldUpdateLocation(geoLocation)) {
            if (authAttempted) {
                userRepository.refreshToken(geoLocation, resource -> {
                    if (resource.getStatus() == Resource.Status.SUCCESS) {
                        Timber.d("Session id is now %s", resource.getData().getSessionId());
                        updateCheckinRemote(request);
                    } else {
                        // Token refresh failure means we need to register as a new user
                        userRepository.deleteUser();
                        ensureRegistered(request);
                    }
                });
            } else {
                prepareSession(user, request);
            }
        } else {
            updateCheckinRemote(request);
        }
    }

    /**
     * With no session id, registers a user (after prepareSession on the first pass) and then
     * fetches; a failed registration ends the request with a null check-in. With a session id,
     * hands off to runRequest.
     */
    public final void ensureRegistered(CheckinRequest request) {
        GeoLocation geoLocation = request.getGeoLocation();
        User user = userRepository.getUser();
        if (user.getSessionId() == null) {
            if (authAttempted) {
                userRepository.registerUser(geoLocation, resource -> {
                    if (resource.getStatus() == Resource.Status.SUCCESS) {
                        Timber.d("Session id is now %s", resource.getData().getSessionId());
                        updateCheckinRemote(request);
                    } else {
                        completeRequest(request, null);
                    }
                });
            } else {
                prepareSession(user, request);
            }
        } else {
            runRequest(request);
        }
    }

    /**
     * Runs once per controller, on first need: it reads the advertising id if appInfo lacks one
     * and then re-enters the chain. getAdvertisingIdInfo blocks; here it runs on the executor or a
     * callback thread, not on updateCheckin's caller.
     */
    public final void prepareSession(User user, CheckinRequest request) {
        // Set before any recursion, so the calls below take the server branches instead of coming
        // back here.
        authAttempted = true;
        if (appInfo.getAdId() == null) {
            try {
                AdvertisingIdClient.Info idInfo;
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                appInfo.setAdId(idInfo.getId());
            } catch (Exception e) {
                // A failed id lookup is only logged, and the chain continues without an id.
                Timber.e(e);
            }
            if (user.getSessionId() == null) {
                ensureRegistered(request);
                return;
            }
        } else if (user.getSessionId() == null) {
            ensureRegistered(request);
            return;
        }
        runRequest(request);
    }

    /**
     * On success, records the location with timeController and delivers the check-in. On failure,
     * retryCount goes to 1 and then 2, and each time the user is deleted and the request loops
     * back through ensureRegistered. The third failure makes it 3, and the request completes with
     * null.
     */
    public final void updateCheckinRemote(CheckinRequest request) {
        GeoLocation geoLocation = request.getGeoLocation();
        User user = userRepository.getUser();
        checkinRepository.updateCheckin(user.getSessionId(), geoLocation, resource -> {
            Checkin completeCheckin = null;
            if (resource.getStatus() == Resource.Status.SUCCESS) {
                timeController.updateLocation(geoLocation);
                completeCheckin = resource.getData();
            } else {
                retryCount++;
                if (retryCount < 3) {
                    userRepository.deleteUser();
                    ensureRegistered(request);
                    return;
                }
            }
            completeRequest(request, completeCheckin);
        });
    }

    /**
     * Ends a request with a check-in or null. Delivering before releasing the permit means the
     * next queued request starts only after this result is posted. Resetting retryCount gives the
     * next request its own three tries.
     */
    public final void completeRequest(CheckinRequest request, Checkin checkin) {
        retryCount = 0;
        request.deliverCheckin(checkin);
        semaphore.release();
        // Reported only for the first non-null check-in with a set location. With the first call
        // at 10000 ms and that check-in at 13500 ms, the event carries 3500.
        if (!durationReported && checkin != null && checkin.getGeoLocation() != null
                && checkin.getGeoLocation().isLocationSet()) {
            durationReported = true;
            long durationMillis = System.currentTimeMillis() - firstRequestTime;
            eventReporter.uploadEvent(new CheckinDurationEvent(durationMillis));
        }
    }

}
