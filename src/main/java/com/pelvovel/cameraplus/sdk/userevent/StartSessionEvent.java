/*
 * Marks the start of a session with no value of its own; process fills the session fields, then
 * uploads.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class StartSessionEvent extends SessionEvent {

    public StartSessionEvent() {
        // No value: getEventName fills in "1".
        setEventName("session_started");
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        reporter.uploadEvent(this);
    }
}
