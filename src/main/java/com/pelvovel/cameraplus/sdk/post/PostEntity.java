package com.pelvovel.cameraplus.sdk.post;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The local record of a created post: the saved photo's uri and the post id the server returned.
 */
@Entity(tableName = "post")
public class PostEntity {

    @PrimaryKey
    @NonNull
    public String uri = "";

    @ColumnInfo(name = "post_id")
    public long postId;

    public PostEntity() {
    }

    public long getPostId() {
        return postId;
    }

    @NonNull
    public String getUri() {
        return uri;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public void setUri(@NonNull String uri) {
        this.uri = uri;
    }
}
