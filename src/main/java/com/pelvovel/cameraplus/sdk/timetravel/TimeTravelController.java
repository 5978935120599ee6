/*
 * Turns place-and-time queries into TimeTravelRequest objects, runs them against the checkin list
 * endpoint and posts each outcome on the request. createRequest reuses a matching current or
 * cached request. runRequest waits for a valid session, may reverse-geocode, then calls
 * fetchCheckins, which picks the endpoint form and hands the response to deliverResult.
 * currentRequest tracks the live checkin, is filled only by setCurrentCheckin, and its date is
 * reused for requests close to it in time.
 */
package com.pelvovel.cameraplus.sdk.timetravel;

import android.util.LruCache;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.CheckinListRequest;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.common.MethodDelayer;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.location.ReverseGeocoder;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Controller to create, cache and run Time Travel requests.
 * - Requests for nearly the same place and time are reused.
 * - Cache results.
 * - When a request's date is missing, too old or close to the current one, the current date is reused.
 */
public class TimeTravelController {

    // Earliest timestamp for which a checkin list request with a date is made.
    private static final long TIME_TRAVEL_RECORD_ENDPOINT_MIN_TIMESTAMP = 1548979200000L;

    public CameraPlusClient cameraClient;
    public CheckinController checkinController;
    public TimeTravelRequest currentRequest;
    /**
     * Holds at most 15 requests by id; beyond that the least recently used one is evicted, and a
     * later createRequest for it makes a new request.
     */
    public LruCache<Long, TimeTravelRequest> requestCache;
    public ReverseGeocoder reverseGeocoder;
    public UserRepository userRepository;
    public long nextRequestId;

    public TimeTravelController(CameraPlusClient cameraClient, UserRepository userRepository, ReverseGeocoder reverseGeocoder, CheckinController checkinController) {
        this.cameraClient = cameraClient;
        this.userRepository = userRepository;
        this.reverseGeocoder = reverseGeocoder;
        this.checkinController = checkinController;
        this.currentRequest = new TimeTravelRequest(nextRequestId, new SpaceTimeLocation());
        // Already marked running, so runRequest on it returns at once.
        this.currentRequest.markRunning();
        this.nextRequestId++;
        this.requestCache = new LruCache<>(15);
    }

    /**
     * On success the checkin takes the request's place and the date actually queried; on failure
     * the data passes through unchanged. Either way the result is posted and the request becomes
     * complete.
     */
    public final void deliverResult(Resource<Checkin> resource, TimeTravelRequest request, Date requestDate) {
        if (resource.getStatus() == Resource.Status.SUCCESS) {
            resource.getData().setGeoLocation(request.getGeoLocation());
            resource.getData().setDate(requestDate);
        }
        request.setResult(new TimeTravelResult(request, resource.getStatus() == Resource.Status.SUCCESS, resource.getData(), resource.getMessage()));
    }

    public final void fetchCheckins(User user, TimeTravelRequest request) {
        TimeTravelRequest currentRequest = this.currentRequest;
        // The dated form is used only for a dated request at or after the endpoint minimum and at
        // least two hours from the current date. Example: current 12:00 and requested 13:30 are
        // 1.5 h apart, so the undated list is fetched and labelled 12:00; 15:00 is 3 h apart, so
        // the date is sent.
        if (request.getDate() == null || request.getDate().getTime() < TIME_TRAVEL_RECORD_ENDPOINT_MIN_TIMESTAMP || (currentRequest.getDate() != null && Math.abs(currentRequest.getDate().getTime() - request.getDate().getTime()) < 2 * 60 * 60 * 1000L)) {
            // Re-use date and change only the location.
            cameraClient.processRequest(new CheckinListRequest(user.getSessionId(), request.getGeoLocation()), resource -> {
                deliverResult(resource, request, currentRequest.getDate());
            });
        } else {
            // Change location and date.
            cameraClient.processRequest(new CheckinListRequest(user.getSessionId(), request.getGeoLocation(), request.getDate()), resource -> {
                deliverResult(resource, request, request.getDate());
            });
        }
    }

    /**
     * A cached match that has not succeeded, including one still pending, is replaced by a fresh
     * request with the same id, so only successes are reused; only a brand-new id advances
     * nextRequestId.
     */
    public TimeTravelRequest createRequest(@NonNull SpaceTimeLocation spaceTimeLocation) {
        if (this.currentRequest.isSameRequest(spaceTimeLocation)) {
            return this.currentRequest;
        }

        long requestId = this.nextRequestId;
        TimeTravelRequest request = null;
        for (TimeTravelRequest r : this.requestCache.snapshot().values()) {
            if (r.isSameRequest(spaceTimeLocation)) {
                request = r;
                requestId = r.getId();
                break;
            }
        }

        if (request == null) {
            request = new TimeTravelRequest(requestId, spaceTimeLocation);
            this.nextRequestId++;
        } else if (!request.isSuccess()) {
            request = new TimeTravelRequest(requestId, spaceTimeLocation);
        }
        this.requestCache.put(request.getId(), request);
        return request;
    }

    /**
     * markRunning returns the previous flag, so a request already running is not started twice.
     */
    public void runRequest(@NonNull TimeTravelRequest request) {
        if (request.markRunning()) {
            return;
        }

        User user = this.userRepository.getUser();
        if (user.getSessionId() == null || user.isSessionExpired()) {
            if (user.isSessionExpired() && this.currentRequest.isComplete()) {
                this.checkinController.updateCheckin(this.currentRequest.getGeoLocation());
            }
            // No valid session yet: retry in a second.
            MethodDelayer.run(() -> {
                // Cleared first, or the retried markRunning would see true and return; retries
                // repeat each second until the session is valid.
                request.clearRunning();
                runRequest(request);
            }, 1, TimeUnit.SECONDS);
        } else {
            // A failed reverse geocode keeps the old location, and the checkins are still fetched.
            if (request.getGeoLocation().isLocationSet() && !request.getGeoLocation().isLocationInfoSet()) {
                this.reverseGeocoder.reverseGeocode(request.getGeoLocation(), geoLocationResource -> {
                    if (geoLocationResource.getStatus() == Resource.Status.SUCCESS) {
                        request.updateGeoLocation(geoLocationResource.getData());
                    }
                    fetchCheckins(user, request);
                });
            } else {
                fetchCheckins(user, request);
            }
        }
    }

    /**
     * checkin must not be null; its place and date become the current date that fetchCheckins
     * reuses.
     */
    public void setCurrentCheckin(boolean success, Checkin checkin, String error) {
        currentRequest.updateGeoLocation(checkin.getGeoLocation());
        currentRequest.setDate(checkin.getDate());
        currentRequest.setResult(new TimeTravelResult(currentRequest, success, checkin, error));
    }
}
