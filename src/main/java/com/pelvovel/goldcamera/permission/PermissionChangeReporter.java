package com.pelvovel.goldcamera.permission;

import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.userevent.PermissionSessionEvent;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;

/**
 * Reports permissions the user changed outside the app (e.g. in system settings) when a screen
 * comes back.
 */
public class PermissionChangeReporter {

    /**
     * For each permission whose grant differs from the stored state, reports GRANTED or DENIED for
     * the screen, then stores the current state.
     */
    public static void onResume(UserEventReporter reporter, PermissionChecker checker, Screen screen) {
        for (PermissionType type : PermissionType.values()) {
            if (checker.hasPermissionChanged(type)) {
                PermissionSessionEvent.Action action = checker.hasPermission(type)
                        ? PermissionSessionEvent.Action.GRANTED : PermissionSessionEvent.Action.DENIED;
                reporter.reportEvent(new PermissionSessionEvent(type, action, screen));
            }
            checker.updatePermissionState(type);
        }
    }
}
