/*
 * Session event recording that a past filter frame was seen or used in the gallery; it keeps the
 * frame's id and venue so that process can register the venue and skip repeat sightings. process
 * relies on the reporter's lastFilterSeen, which setCurrentScreen resets to -1, as state shared
 * between events.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.venue.Venue;

import java.util.Locale;

public class TTFilterEvent extends SessionEvent {

    public boolean filterUsed;

    public int filterId;

    public Venue venue;

    public TTFilterEvent(boolean filterUsed, FrameInfo frameInfo) {
        this.filterUsed = filterUsed;

        setEventName(filterUsed ? "past_filter_used_gallery" : "past_filter_seen_gallery");
        setEventValue(String.format(Locale.US, "%d", frameInfo.getId()));
        setVenueId(frameInfo.getVenueId());

        venue = frameInfo.getVenue();
        filterId = frameInfo.getId();
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);

        // The venue is registered before the repeat check, so even a skipped sighting still
        // reaches the venue repository.
        userEventReporter.getVenueRepository().addVenue(venue);
        // Only "seen" events update lastFilterSeen. A repeat view of the last filter seen on this
        // screen is not uploaded again.
        if (!filterUsed && userEventReporter.getLastFilterSeen() != filterId) {
            userEventReporter.setLastFilterSeen(filterId);
        } else if (!filterUsed) {
            return;
        }

        userEventReporter.uploadEvent(this);
    }
}
