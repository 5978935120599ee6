/*
 * Carries the outcome of one TimeTravelRequest: whether it succeeded, the checkin, and the server
 * message, with a link back to the request it answers.
 */
package com.pelvovel.cameraplus.sdk.timetravel;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;

public class TimeTravelResult {
    public Checkin checkin;
    public String error;
    public TimeTravelRequest request;
    public boolean success;

    public TimeTravelResult(TimeTravelRequest request, boolean wasSuccessful, Checkin checkin, String error) {
        this.request = request;
        this.success = wasSuccessful;
        this.checkin = checkin;
        this.error = error;
    }

    public Checkin getCheckin() {
        return checkin;
    }

    public String getError() {
        return error;
    }

    public TimeTravelRequest getRequest() {
        return request;
    }

    public boolean isSuccess() {
        return success;
    }
}
