package com.pelvovel.cameraplus.sdk.userevent;

public class SelectButtonEvent extends SessionEvent {

    public SelectButtonEvent(GalleryButton button) {
        setEventName("button_selected_on_gallery");
        // The lowercased button, e.g. "share".
        setEventValue(button.toString().toLowerCase());
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        reporter.uploadEvent(this);
    }
}
