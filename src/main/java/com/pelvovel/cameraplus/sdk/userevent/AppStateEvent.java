/*
 * Session event named app_open, app_foreground, app_background or app_close from State. Processing
 * runs the SessionEvent step, stores the reporter's current screen lowercased as the value, then
 * uploads the event.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import java.util.Locale;

public class AppStateEvent extends SessionEvent {

    public AppStateEvent(State state) {
        setEventName(String.format("app_%s", state.toString().toLowerCase()));
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        setEventValue(reporter.getCurrentScreen().toString().toLowerCase(Locale.US));
        reporter.uploadEvent(this);
    }

    public enum State {
        OPEN, FOREGROUND, BACKGROUND, CLOSE;
    }
}
