/*
 * Derives a connection state from the outcome of individual requests. createRequest wraps a URL in
 * a Request that is timed from construction or start() and ended by finish, finishWithNoConnection
 * or finishWithGeneralError. Only the first ending reports to the owning NetworkStatus, which logs
 * the duration and moves connectionState, posting to the LiveData only when the state actually
 * changes.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import timber.log.Timber;

public class NetworkStatus {
    /**
     * Starts as Connected, and the LiveData holds no value until the first change is posted.
     */
    public ConnectionState connectionState = ConnectionState.Connected;
    public MutableLiveData<ConnectionState> connectionStateLiveData = new MutableLiveData<>();

    /**
     * Posting only on a change keeps a run of successes from notifying observers again and again;
     * postValue delivers later on the main thread, so observers may see only the latest of several
     * quick changes.
     */
    private void setState(ConnectionState state) {
        if (connectionState != state) {
            connectionState = state;
            connectionStateLiveData.postValue(connectionState);
        }
    }

    public LiveData<ConnectionState> getConnectionState() {
        return connectionStateLiveData;
    }

    /**
     * Synchronized on this NetworkStatus, so reports from requests on different threads update the
     * state one at a time.
     */
    private synchronized void reportSuccess(Request request) {
        Timber.v("Finished in %d milliseconds for %s", request.getMilliseconds(), request.getUrl());
        setState(ConnectionState.Connected);
    }

    private synchronized void reportNoConnection(Request request) {
        Timber.v("No connection in %d milliseconds for %s", request.getMilliseconds(), request.getUrl());
        setState(ConnectionState.NoConnection);
    }

    private synchronized void reportGeneralError(Request request) {
        Timber.v("General error in %d milliseconds for %s", request.getMilliseconds(), request.getUrl());
        setState(ConnectionState.Error);
    }

    public Request createRequest(String url) {
        return new Request(this, url);
    }

    /**
     * Reports go through the networkStatus field, which createRequest sets to this instance; a
     * Request ending takes its own lock first and then the NetworkStatus lock.
     */
    public class Request {

        public NetworkStatus networkStatus;
        public String url;
        public long startTime;
        public boolean finished;
        public long finishTime;

        public Request(NetworkStatus networkStatus, String url) {
            this.networkStatus = networkStatus;
            this.url = url;
            this.finished = false;
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Restarts the timer, for when a request is sent later than it was created.
         */
        public synchronized void start() {
            startTime = System.currentTimeMillis();
        }

        /**
         * The finished flag makes ending happen once: only the first of the three finish methods
         * records the finish time and reports, and later calls do nothing.
         */
        public synchronized void finish() {
            if (!finished) {
                complete();
                networkStatus.reportSuccess(this);
            }
        }

        /**
         * Runs only inside the synchronized finish methods, so the flag and the time change
         * together.
         */
        private void complete() {
            finished = true;
            finishTime = System.currentTimeMillis();
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        public synchronized void finishWithNoConnection() {
            if (!finished) {
                complete();
                networkStatus.reportNoConnection(this);
            }
        }

        public synchronized void finishWithGeneralError() {
            if (!finished) {
                complete();
                networkStatus.reportGeneralError(this);
            }
        }

        public String getUrl() {
            return url;
        }

        /**
         * Before a finish it returns the time elapsed so far; e.g. a start at 1000 and a finish at
         * 1250 give 250. A finishTime of 0 counts as unfinished.
         */
        public synchronized long getMilliseconds() {
            long endTime;
            if (finishTime > 0) {
                endTime = finishTime;
            } else {
                endTime = System.currentTimeMillis();
            }
            return endTime - startTime;
        }
    }

    public enum ConnectionState {
        Connected,
        NoConnection,
        Error
    }
}
