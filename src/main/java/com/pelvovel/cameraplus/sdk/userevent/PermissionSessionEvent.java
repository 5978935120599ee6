/*
 * Session event for permission prompts. The name comes from the permission type, and for location
 * also from the screen. The value is the action lowercased, such as "denied". The two-argument
 * constructor defaults the screen to INTRO.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.permission.PermissionType;

import java.util.Locale;

public class PermissionSessionEvent extends SessionEvent {

    public PermissionSessionEvent(PermissionType permissionType, Action action) {
        this(permissionType, action, Screen.INTRO);
    }

    public PermissionSessionEvent(
            PermissionType permissionType, Action action, Screen screen) {

        String eventName;

        // The value is set before the switch, so every branch shares it; Action.SEEN gives "seen",
        // lowercased with Locale.US so the result does not depend on the device language.
        setEventValue(action.toString().toLowerCase(Locale.US));

        switch (permissionType) {
            case CAMERA:
                eventName = "permission_intro_camera";
                break;
            case STORAGE:
                eventName = "permission_intro_storage";
                break;
            case LOCATION:
                // Only LOCATION looks at the screen: Screen.INTRO gives permission_intro_location
                // and any other screen gives permission_menu_location. Camera and storage use the
                // intro names whatever the screen.
                eventName = (screen == Screen.INTRO)
                        ? "permission_intro_location" : "permission_menu_location";
                break;
            case AUDIO:
            // AUDIO (video recording) and any type not listed map to "permission_video".
            default:
                eventName = "permission_video";
                break;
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

    public enum Action {
        GRANTED,
        DENIED,
        SEEN
    }
}
