/*
 * Queues post events locally and uploads them in batches. addEvent stores each event as a row.
 * sync reserves the unsent rows and sends every reserved row in one request. It then deletes those
 * rows on success or releases them on failure, and calls finishSyncing. With no session id, sync
 * stops instead and the rows wait in the database.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.PostEventRequest;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SyncService;
import com.pelvovel.cameraplus.sdk.user.UserRepository;

import java.util.Arrays;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Post events are first stored in the local database and later uploaded in batches by sync, as
 * SessionEventRepository does with session events.
 */
public class PostEventRepository extends SyncService<PostEventEntity> {

    public CameraPlusClient cameraPlusClient;

    public PostEventDao postEventDao;

    public UserRepository userRepository;

    public PostEventRepository(Context context, CameraPlusClient cameraPlusClient,
                               UserRepository userRepository) {
        super(60000L, Executors.newCachedThreadPool());

        this.cameraPlusClient = cameraPlusClient;
        this.userRepository = userRepository;

        postEventDao = PostEventDatabase.getDatabase(context).postEventDao();
    }

    public void addEvent(PostEvent event) {
        add(event.toEntity());
    }

    @Override
    public void onEntityAdd(PostEventEntity entity) {
        // Stores the entity as a new row; a processStep left at 0 keeps it unsent until the next
        // sync.
        postEventDao.insert(entity);
    }

    @Override
    public void sync() {
        // Without a session ID the events cannot be sent yet
        String sessionId = userRepository.getUser().getSessionId();
        if (sessionId != null) {
            Timber.d("Syncing post events");

            // Reserve the events not yet sent, filling in a missing session ID
            PostEventEntity[] unprocessedEvents = postEventDao.getUnprocessedEvents();
            for (PostEventEntity event : unprocessedEvents) {
                if (event.getSessionId() == null) {
                    // The session id is taken at sync time, so an event stored without one gets
                    // the user's current session id.
                    event.setSessionId(sessionId);
                }
                event.setProcessStep(1);
            }
            // The reservation is written before step-1 rows are read back. The request therefore
            // holds these events plus any left at step 1 by an earlier sync that never reached its
            // callback.
            postEventDao.update(Arrays.asList(unprocessedEvents));

            PostEventEntity[] events = postEventDao.getInProcessEvents();
            if (events.length > 0) {
                // The callback's database work runs on getExecutor().
                cameraPlusClient.processRequest(new PostEventRequest(events), resource ->
                        getExecutor().execute(() -> {
                            // Successful sync: remove events from database
                            if (resource.getStatus() == Resource.Status.SUCCESS) {
                                postEventDao.deleteEvents(Arrays.asList(events));
                                Timber.d("%d post events uploaded", events.length);
                            }
                            // Failed sync: unreserve them for the next sync
                            else {
                                // For example, if 3 events fail, all 3 return to step 0 and are
                                // picked up by the next sync's first query.
                                for (PostEventEntity event : events) {
                                    event.setProcessStep(0);
                                }
                                postEventDao.update(Arrays.asList(events));
                                Timber.d("%d post events failed to upload", events.length);
                            }
                            // Called on both outcomes, and in the empty case below, so that each
                            // started sync is ended through finishSyncing.
                            finishSyncing();
                        }));
            } else {
                Timber.d("No post events to upload");
                finishSyncing();
            }
        } else {
            // No session yet, so sync ends without touching the rows.
            stopSyncing();
        }
    }
}
