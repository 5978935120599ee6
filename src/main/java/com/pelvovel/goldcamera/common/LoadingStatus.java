package com.pelvovel.goldcamera.common;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.MethodDelayer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/*
* TLDR: Calling startLoadingTimer puts the loading status into Loading. If
*       finishLoadingTimer is called within the timeout (5 seconds by default),
*       we move back into Done.
*
*       If not, we move into SlowConnection. Calling finishLoadingTimer later will
*       move us back into Done.
*
*       Only the timer object created by the most recent call to startLoadingTimer
*       can change the status.
* */
public class LoadingStatus {

    public enum State {
        Done,
        Loading,
        SlowConnection
    }

    // Timer object owned by LoadingStatus, after which we will signal a SlowConnection
    public static class LoadingTimer {
        // Status to update based on timer
        public LoadingStatus owner;

        // Flag determining whether the timer has successfully resolved
        public AtomicBoolean finished;

        // For logging purposes
        public long startTime;
        public long endTime;

        // For logging purposes
        public String name;

        /**
         * A timeout of zero or less schedules no callback. Such a timer never reports
         * SlowConnection and ends only through finishLoadingTimer.
         */
        public LoadingTimer(LoadingStatus owner, String name, int milliTimeout) {
            this.owner = owner;
            this.name = name;
            finished = new AtomicBoolean(false);
            startTime = System.currentTimeMillis();

            // Timeout has to be > 0
            if (milliTimeout > 0) {
                MethodDelayer.run(this::onTimeout, milliTimeout, TimeUnit.MILLISECONDS);
            }
        }

        // Method determining whether to signal a SlowConnection, after which
        // the timeout is considered "expired"
        public final void onTimeout() {
            if (!finished.get()) {
                owner.onSlowConnection(this);
            }
        }
    }

    public MutableLiveData<State> loadingState = new MutableLiveData<>();
    public LoadingTimer currentTimer;

    public LoadingStatus() {
        loadingState.setValue(State.Done);
    }

    // Finishes the current timer. As soon as this is called, any signal
    // the timer may have sent will be suppressed.
    public synchronized void finishLoadingTimer() {
        // getAndSet lets only the first call for the current timer report completion, so repeated
        // calls do nothing. startLoadingTimer must have been called first.
        if (!currentTimer.finished.getAndSet(true)) {
            currentTimer.endTime = System.currentTimeMillis();
            currentTimer.owner.onLoadingFinished(currentTimer);
        }
    }

    public LiveData<State> getLoadingState() {
        return loadingState;
    }

    // Starts a new timer, disregarding everything that came before
    public synchronized void startLoadingTimer(String name) {
        // 5000 ms gives the 5-second default.
        startLoadingTimer(name, 5000);
    }

    public synchronized void startLoadingTimer(String name, int milliTimeout) {
        Timber.v("Loading call created for %s", name);
        // Replacing the timer makes the identity checks below ignore callbacks from every earlier
        // timer, including their still-scheduled timeouts.
        currentTimer = new LoadingTimer(this, name, milliTimeout);
        loadingState.postValue(State.Loading);
    }

    public final synchronized void onLoadingFinished(LoadingTimer finishedTimer) {
        // An endTime of 0 means the timer was never stamped, so the current time is used for the
        // log.
        long endTime = finishedTimer.endTime > 0 ? finishedTimer.endTime
                                                 : System.currentTimeMillis();

        Timber.v("Loading finished in %d milliseconds for %s",
                endTime - finishedTimer.startTime, finishedTimer.name);

        // Only cancel the loading state if this timer was the
        // one that created that state
        if (finishedTimer == currentTimer) {
            loadingState.postValue(State.Done);
        }
    }

    public final synchronized void onSlowConnection(LoadingTimer slowTimer) {
        // Only interpret a slow connection as a impetus to
        // update the loading state if this timeout is reached
        // by the timer that created the current loading state
        if (slowTimer == currentTimer) {
            loadingState.postValue(State.SlowConnection);
        }
    }
}
