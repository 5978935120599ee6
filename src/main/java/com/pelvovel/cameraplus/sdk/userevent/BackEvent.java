package com.pelvovel.cameraplus.sdk.userevent;

public class BackEvent extends SessionEvent {

    public BackEvent() {
        setEventName("back_pressed");
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        // The screen the back press left, e.g. "gallery".
        setEventValue(reporter.getCurrentScreen().toString().toLowerCase());
        reporter.uploadEvent(this);
    }
}
