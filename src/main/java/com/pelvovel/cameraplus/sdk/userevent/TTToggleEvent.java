/*
 * Reports the time travel toggle as "on" or "off"; process fills the session fields, then uploads.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class TTToggleEvent extends SessionEvent {

    public TTToggleEvent(boolean on) {
        setEventName("time_travel_toggled");
        setEventValue(on ? "on" : "off");
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        reporter.uploadEvent(this);
    }
}
