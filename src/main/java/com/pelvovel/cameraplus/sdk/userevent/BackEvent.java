/*
 * Reports a back press as a back_pressed session event whose value is the reporter's current
 * screen, then hands the event to the reporter for upload.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import java.util.Locale;

public class BackEvent extends SessionEvent {

    public BackEvent() {
        setEventName("back_pressed");
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        // The screen the back press left, e.g. "gallery".
        setEventValue(reporter.getCurrentScreen().toString().toLowerCase(Locale.US));
        reporter.uploadEvent(this);
    }
}
