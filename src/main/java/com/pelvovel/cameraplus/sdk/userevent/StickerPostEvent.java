package com.pelvovel.cameraplus.sdk.userevent;

import java.util.Locale;

import timber.log.Timber;

/**
 * The sticker's position on a saved photo, reported for the photo's post.
 */
public class StickerPostEvent extends PostEvent {

    /**
     * x and y are fractions of the photo; the value is the position in pixels of a width x height
     * photo, e.g. 0.5, 0.25 on 1080x1440 gives "540,360".
     */
    public StickerPostEvent(String uri, float x, float y, int width, int height) {
        super(uri);
        setEventName(Names.STICKER_POSITION);
        setEventValue(String.format(Locale.US, "%d,%d", Math.round(x * width),
                Math.round(y * height)));
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        // The post created for this photo's uri gives the post id; the upload waits for it. Without
        // a post (its creation failed) there is nothing to report the position for.
        reporter.getPost(path, post -> {
            if (post != null) {
                setPostId(post.getPostId());
                reporter.uploadEvent(this);
            } else {
                Timber.w("No post for %s, sticker position not reported", path);
            }
        });
    }
}
