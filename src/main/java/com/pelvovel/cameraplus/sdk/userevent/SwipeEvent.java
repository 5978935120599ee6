package com.pelvovel.cameraplus.sdk.userevent;

public class SwipeEvent extends SessionEvent {

    public SwipeEvent() {
        setEventName("filter_swiped");
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        // The screen current when processed, e.g. "gallery".
        setEventValue(reporter.getCurrentScreen().toString().toLowerCase());
        reporter.uploadEvent(this);
    }
}
