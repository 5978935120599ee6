package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.venue.Venue;

import java.util.Locale;

public class FilterEvent extends SessionEvent {

    public boolean used;
    public Venue venue;
    public int filterId;

    public FilterEvent(boolean used, boolean camera, boolean image, FrameInfo frameInfo) {
        this.used = used;
        // used picks "used" or "seen"; image picks camera or gallery, otherwise video. camera only
        // matters for images.
        String eventName = (used) ?
                (image) ? (camera) ? "filters_used_on_camera" : "filters_used_on_gallery" : "filters_used_video" :
                (image) ?  (camera) ? "filters_seen_on_camera" : "filters_seen_on_gallery" : "filters_seen_video";

        setEventName(eventName);
        // Locale.US keeps the digits ASCII whatever the device locale.
        setEventValue(String.format(Locale.US, "%d", frameInfo.getId()));
        setVenueId(frameInfo.getVenueId());
        venue = frameInfo.getVenue();
        filterId = frameInfo.getId();
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        reporter.getVenueRepository().addVenue(venue);
        // Only seen events update the last filter seen; used events leave it unchanged. A repeat
        // view of the last filter seen on this screen is not uploaded again.
        if (!used && reporter.getLastFilterSeen() != filterId) {
            reporter.setLastFilterSeen(filterId);
        } else if (!used) {
            return;
        }
        reporter.uploadEvent(this);
    }

}
