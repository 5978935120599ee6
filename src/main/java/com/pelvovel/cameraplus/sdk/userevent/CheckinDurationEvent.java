package com.pelvovel.cameraplus.sdk.userevent;

import java.util.Locale;

public class CheckinDurationEvent extends SessionEvent {

    /**
     * The milliseconds from the first check-in request to the first located check-in.
     */
    public CheckinDurationEvent(long durationMillis) {
        setEventName("checkin_duration");
        setEventValue(String.format(Locale.US, "%d", durationMillis));
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        reporter.uploadEvent(this);
    }
}
