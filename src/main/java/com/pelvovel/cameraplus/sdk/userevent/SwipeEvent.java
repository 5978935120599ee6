/*
 * Reports a filter swipe whose value, the current screen, is read only in process, so it gives the
 * screen at processing time.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import java.util.Locale;

public class SwipeEvent extends SessionEvent {

    public SwipeEvent() {
        setEventName("filter_swiped");
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        // The screen current when processed, e.g. "gallery".
        setEventValue(reporter.getCurrentScreen().toString().toLowerCase(Locale.US));
        reporter.uploadEvent(this);
    }
}
