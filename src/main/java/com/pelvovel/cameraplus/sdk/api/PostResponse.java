package com.pelvovel.cameraplus.sdk.api;

/**
 * This class represents a response from createPost request
 */
public class PostResponse {

    /**
     * Read from the JSON key "postId", and stays 0 when that key is absent.
     */
    public long postId;

    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }
}
