/*
 * Reports a gallery button selection under a fixed event name, with the lowercased button as its
 * value; process fills the session fields, then uploads.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import java.util.Locale;

public class SelectButtonEvent extends SessionEvent {

    public SelectButtonEvent(GalleryButton button) {
        setEventName("button_selected_on_gallery");
        // The lowercased button, e.g. "share".
        setEventValue(button.toString().toLowerCase(Locale.US));
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        reporter.uploadEvent(this);
    }
}
