/*
 * Session event recording that a frame thumbnail was shown on the camera or gallery screen;
 * processing registers the frame's venue and then always uploads the event.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.venue.Venue;

import java.util.Locale;

public class ThumbnailEvent extends SessionEvent {

    public Venue venue;

    public ThumbnailEvent(boolean showCameraThumbnail, FrameInfo frameInfo) {
        setEventName(showCameraThumbnail ? "thumbnail_seen_on_camera" : "thumbnail_seen_on_gallery");
        setEventValue(String.format(Locale.US, "%d", frameInfo.getId()));
        setVenueId(frameInfo.getVenueId());

        // Kept so that process can hand it to the venue repository.
        venue = frameInfo.getVenue();
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);

        userEventReporter.getVenueRepository().addVenue(venue);

        userEventReporter.uploadEvent(this);
    }
}
