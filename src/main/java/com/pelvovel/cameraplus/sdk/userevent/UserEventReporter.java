/*
 * Receives post and session events and lets each event's process method decide what happens,
 * calling back into this reporter for shared state and uploading. uploadEvent logs an event to
 * Firebase Analytics and then queues it in the matching local repository, but only while
 * shouldReport is true. The reporter also tracks the current screen and the last filter seen on
 * it, which TTFilterEvent uses to skip repeats. Post lookups run on its own background thread.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.post.PostEntity;
import com.pelvovel.cameraplus.sdk.post.PostRepository;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.venue.VenueRepository;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class UserEventReporter {

    /**
     * Gates only the Firebase log and the local queuing; when false, events are still processed
     * and logged to Timber.
     */
    public boolean shouldReport;

    public AppInfo appInfo;

    public FirebaseAnalytics firebaseAnalytics;

    public UserRepository userRepository;

    public SessionEventRepository sessionEventRepository;

    public PostEventRepository postEventRepository;

    public VenueRepository venueRepository;

    public PostRepository postRepository;

    public Screen currentScreen;

    public Executor executor;

    /**
     * -1 means no filter has been seen on the current screen yet; it resets whenever the screen
     * changes.
     */
    public int lastFilterSeen;

    /**
     * Sent with every uploaded event and stays null until setBundleId is called.
     */
    public String bundleId;

    public UserEventReporter(UserRepository userRepository,
                             SessionEventRepository sessionEventRepository,
                             PostEventRepository postEventRepository,
                             FirebaseAnalytics firebaseAnalytics,
                             VenueRepository venueRepository,
                             AppInfo appInfo,
                             PostRepository postRepository) {
        this.userRepository = userRepository;
        this.sessionEventRepository = sessionEventRepository;
        this.postEventRepository = postEventRepository;
        this.firebaseAnalytics = firebaseAnalytics;
        this.venueRepository = venueRepository;
        this.appInfo = appInfo;
        this.postRepository = postRepository;

        // Sets device_id as a Firebase user property once, from the user held at construction.
        firebaseAnalytics.setUserProperty("device_id", Integer.toString(userRepository.getUser().getDeviceId()));

        currentScreen = Screen.INTRO;
        lastFilterSeen = -1;
        shouldReport = true;

        // A single background thread, so getPost lookups run one at a time in the order they were
        // submitted.
        executor = Executors.newSingleThreadExecutor();
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    public VenueRepository getVenueRepository() {
        return venueRepository;
    }

    public Screen getCurrentScreen() {
        return currentScreen;
    }

    public int getLastFilterSeen() {
        return lastFilterSeen;
    }

    public void getPost(String uri, Callback<PostEntity> callback) {
        // The callback runs on the executor thread, not on the caller's thread.
        executor.execute(() -> callback.onComplete(postRepository.getPost(uri)));
    }

    public boolean isShouldReport() {
        return shouldReport;
    }

    public void reportEvent(PostEvent event) {
        // The event's own process decides whether and how it is uploaded, calling back into this
        // reporter.
        event.process(this);
    }

    public void reportEvent(SessionEvent event) {
        event.process(this);
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setCurrentScreen(Screen currentScreen) {
        // Only a real change of screen clears lastFilterSeen, so setting the same screen again
        // keeps repeat filter sightings suppressed.
        if (this.currentScreen != currentScreen) {
            this.currentScreen = currentScreen;
            lastFilterSeen = -1;
        }
    }

    public void setLastFilterSeen(int lastFilterSeen) {
        this.lastFilterSeen = lastFilterSeen;
    }

    public void setShouldReport(boolean shouldReport) {
        this.shouldReport = shouldReport;
    }

    public void uploadEvent(PostEvent event) {
        // Logged at verbose level even when reporting is off.
        Timber.v("Post event: %s %s", event.getEventName(), event.getEventValue());

        if (shouldReport) {
            Bundle eventBundle = new Bundle();
            // The event name is both the Firebase event name and the bundle key holding its value,
            // e.g. past_filter_seen_gallery mapped to 5.
            eventBundle.putString(event.getEventName(), event.getEventValue());
            eventBundle.putInt("device_id", userRepository.getUser().getDeviceId());
            eventBundle.putString("ad_id", appInfo.getAdId());
            eventBundle.putString("bundle_id", bundleId);

            firebaseAnalytics.logEvent(event.getEventName(), eventBundle);

            // After the Firebase log, the event is queued for backend upload through the post
            // event repository.
            postEventRepository.addEvent(event);
        }
    }

    public void uploadEvent(SessionEvent event) {
        Timber.v("Session event: %s %s", event.getEventName(), event.getEventValue());

        if (shouldReport) {
            Bundle eventBundle = new Bundle();
            eventBundle.putString(event.getEventName(), event.getEventValue());
            eventBundle.putInt("device_id", userRepository.getUser().getDeviceId());
            eventBundle.putString("ad_id", appInfo.getAdId());
            eventBundle.putString("bundle_id", bundleId);

            firebaseAnalytics.logEvent(event.getEventName(), eventBundle);

            // Same bundle as for post events; the event then goes to SessionEventRepository, which
            // stores it until sync uploads it.
            sessionEventRepository.addEvent(event);
        }
    }
}
