package com.pelvovel.cameraplus.sdk.userevent;

public class ViewMenuEvent extends SessionEvent {

    public ViewMenuEvent(boolean onCamera, boolean bySwipe) {
        setEventName(onCamera ? "menu_viewed_on_camera" : "menu_viewed_on_gallery");
        // How the menu was reached: swiping the pager to it, or a button.
        setEventValue(bySwipe ? "swipe" : "tap");
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        reporter.uploadEvent(this);
    }
}
