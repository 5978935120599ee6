/*
 * Session event recording where the app was launched from, mapped onto one of three event names.
 * It carries no value of its own. Processing runs the SessionEvent step and uploads it.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import androidx.annotation.NonNull;

public class LaunchEvent extends SessionEvent {

    public LaunchEvent(@NonNull Location location) {
        String eventName;

        if (location == Location.REAR_CAMERA) {
            eventName = "app_launched_from_rear_camera";
        }
        else if (location == Location.GALLERY ||
                location == Location.HOME) {
            eventName = "app_launched_from_gallery";
        }
        else {
            //front camera
            eventName = "app_launched_from_front_camera";
        }
        setEventName(eventName);
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        reporter.uploadEvent(this);
    }

    ///////////////////////////
    //       nested enums
    ///////////////////////////

    public enum Location {
        FRONT_CAMERA,
        REAR_CAMERA,
        GALLERY,
        HOME
    }
}
