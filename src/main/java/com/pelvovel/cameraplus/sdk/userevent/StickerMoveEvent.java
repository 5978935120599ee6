/*
 * Session event for a sticker move on the camera or gallery, or for an attempted move on video;
 * its name and value are built up front, and processing always uploads it.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;

import java.util.Locale;

public class StickerMoveEvent extends SessionEvent {

    public StickerMoveEvent() {}

    public StickerMoveEvent(FrameInfo frameInfo, float oldX, float oldY, float newX, float newY,
                            boolean onCamera) {
        setEventName(onCamera ? "sticker_move_on_camera" : "sticker_move_on_gallery");
        // Example: frame id 7 moved from (0.1, 0.2) to (0.3, 0.4) gives
        // 7,0.100000,0.200000,0.300000,0.400000. %f prints six decimals, and Locale.US keeps the
        // dot as the decimal separator.
        setEventValue(String.format(Locale.US, "%s,%f,%f,%f,%f", frameInfo.getId(), oldX, oldY,
                newX, newY));
    }

    /**
     * Built with the no-argument constructor, so only the name is set here and no value is
     * assigned.
     */
    public static StickerMoveEvent createAttemptMoveEvent() {
        StickerMoveEvent event = new StickerMoveEvent();
        event.setEventName("attempted_move_on_video");

        return event;
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);

        userEventReporter.uploadEvent(this);
    }
}
