package com.pelvovel.cameraplus.sdk.venue;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Keeps the venues that events refer to, so that the session event sync can send each event's
 * venue with it.
 */
public class VenueRepository {

    public VenueDao venueDao;

    public Executor executor;

    public VenueRepository(Context context) {
        venueDao = VenueDatabase.getDatabase(context).venueDao();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Called from event processing on the UI thread, so the venue is stored on the executor. A
     * venue without an id (a global frame's) is not stored.
     */
    public void addVenue(Venue venue) {
        if (venue.getVenueId() == null) {
            return;
        }
        VenueEntity entity = new VenueEntity(venue);
        executor.execute(() -> {
            venueDao.insert(entity);
            Timber.v("Venue %s stored", entity.getId());
        });
    }

    /**
     * Blocking; returns null for an unknown or null id.
     */
    public VenueEntity getVenue(String venueId) {
        return venueDao.getVenue(venueId);
    }
}
