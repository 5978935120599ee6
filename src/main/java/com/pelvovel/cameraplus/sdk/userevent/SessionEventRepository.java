/*
 * Queues session events in the local table and uploads them in batches. addEvent converts an event
 * to an entity for storage. sync, an override of SyncService, reserves pending rows by setting
 * process_step to 1 and sends every in-process row in one request. It then deletes those rows on
 * success or resets them to 0 on failure. The result is handled on the inherited executor, so the
 * database writes run there rather than on whichever thread delivers the response, and each path
 * ends with finishSyncing or stopSyncing.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.SessionEventRequest;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SyncService;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.venue.VenueRepository;

import java.util.Arrays;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class SessionEventRepository extends SyncService<SessionEventEntity> {

    public CameraPlusClient cameraPlusClient;

    public SessionEventDao sessionEventDao;

    public UserRepository userRepository;

    public VenueRepository venueRepository;

    public SessionEventRepository(Context context, CameraPlusClient cameraPlusClient,
                                  UserRepository userRepository, VenueRepository venueRepository) {
        // The cached thread pool becomes the executor returned by getExecutor, where the upload
        // result is handled.
        super(60000L, Executors.newCachedThreadPool());

        this.cameraPlusClient = cameraPlusClient;
        this.userRepository = userRepository;
        this.venueRepository = venueRepository;

        // The DAO is taken from the database tied to this context and kept for every later read
        // and write.
        SessionEventDatabase db = SessionEventDatabase.getDatabase(context);
        sessionEventDao = db.sessionEventDao();
    }

    public void addEvent(SessionEvent event) {
        // Only the converted entity is passed on; the insert into the table is done by onEntityAdd
        // below.
        add(event.toEntity());
    }

    @Override
    public void onEntityAdd(SessionEventEntity entity) {
        sessionEventDao.insert(entity);
    }

    @Override
    public void sync() {
        // If session ID has not been created, we cannot sync events
        String sessionId = userRepository.getUser().getSessionId();
        // Without a session ID nothing is read or changed: pending rows keep their current step,
        // and stopSyncing is called instead of finishSyncing.
        if (sessionId != null) {
            Timber.d("Syncing session events");

            // Get all events that have yet to be sent to the backend and reserve them
            SessionEventEntity[] unprocessedEvents = sessionEventDao.getUnprocessedEvents();
            // Rows are marked 1 and written back first, so the in-process query below includes
            // them.
            for (SessionEventEntity event : unprocessedEvents) {
                // Fill in the session ID where it is missing
                if (event.getSessionId() == null) {
                    // The session ID is copied only into rows that lack one, so any ID already
                    // stored is kept.
                    event.setSessionId(userRepository.getUser().getSessionId());
                }

                event.setProcessStep(1);
            }
            sessionEventDao.update(Arrays.asList(unprocessedEvents));

            // Get all events currently in process
            SessionEventEntity[] events = sessionEventDao.getInProcessEvents();
            if (events.length > 0) {
                // The events array captured here is exactly the set that is later deleted or
                // reset, whatever rows are added in the meantime.
                cameraPlusClient.processRequest(new SessionEventRequest(events, venueRepository), resource ->
                        getExecutor().execute(() -> {
                            // Successful sync: remove events from database
                            if (resource.getStatus() == Resource.Status.SUCCESS) {
                                sessionEventDao.deleteEvents(Arrays.asList(events));
                                Timber.d("%d session events uploaded", events.length);
                            }
                            // Failed sync: reset processing step so the events can be retried later
                            else {
                                // Setting the step back to 0 returns these rows to the unprocessed
                                // set for the next sync.
                                for (SessionEventEntity event : events) {
                                    event.setProcessStep(0);
                                }
                                sessionEventDao.update(Arrays.asList(events));
                                Timber.d("%d session events failed to upload", events.length);
                            }

                            // Called on both outcomes, after the database writes have finished.
                            finishSyncing();
                        }));
            } else {
                Timber.d("No session events to upload");
                finishSyncing();
            }
        } else {
            stopSyncing();
        }
    }
}
