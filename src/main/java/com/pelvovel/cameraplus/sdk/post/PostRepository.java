package com.pelvovel.cameraplus.sdk.post;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.PostRequest;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.venue.VenueEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Creates a post on the server for each photo saved with a frame, and keeps the returned post id by
 * the photo's uri so that the photo's post events can name their post.
 */
public class PostRepository {

    public CameraPlusClient cameraPlusClient;

    public UserRepository userRepository;

    public PostDao postDao;

    public Executor executor;

    /**
     * Uris whose post is being created; getPost waits for them.
     */
    public final Set<String> pendingUris = new HashSet<>();

    public PostRepository(Context context, CameraPlusClient cameraPlusClient,
                          UserRepository userRepository) {
        this.cameraPlusClient = cameraPlusClient;
        this.userRepository = userRepository;
        postDao = PostDatabase.getDatabase(context).postDao();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * camera tells a camera shot from a gallery photo, image a photo from a video; a time-travel
     * frame posts from the time-travel source.
     */
    public void addNewPost(String uri, FrameInfo frameInfo, int orientation, boolean camera,
                           boolean image, boolean timeTravel) {
        synchronized (pendingUris) {
            pendingUris.add(uri);
        }
        String source = timeTravel ? "timetravel" : camera ? "camera" : "gallery";
        String type = image ? "image" : "video";
        // A global frame has no venue, and its post goes without one.
        VenueEntity venue = frameInfo.getVenueId() != null ? new VenueEntity(frameInfo.getVenue()) : null;
        PostRequest request = new PostRequest(userRepository.getUser(), frameInfo.getId(),
                frameInfo.getRetailerLocationId(), orientation, source, venue, type);

        cameraPlusClient.processRequest(request, resource -> executor.execute(() -> {
            if (resource.getStatus() == Resource.Status.SUCCESS) {
                PostEntity post = new PostEntity();
                post.setUri(uri);
                post.setPostId(resource.getData().getPostId());
                postDao.insert(post);
                Timber.d("Post %d created for %s", post.getPostId(), uri);
            } else {
                Timber.e("Post for %s not created: %s %s", uri, resource.getCode(), resource.getMessage());
            }
            synchronized (pendingUris) {
                pendingUris.remove(uri);
                pendingUris.notifyAll();
            }
        }));
    }

    /**
     * Blocking: waits while the uri's post is being created. Null when no post was created for it.
     */
    public PostEntity getPost(String uri) {
        synchronized (pendingUris) {
            while (pendingUris.contains(uri)) {
                try {
                    pendingUris.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return postDao.getPost(uri);
    }
}
