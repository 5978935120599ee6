/*
 * Room access to the post table, which maps a uri to a post id. insert replaces any row with the
 * same uri.
 */
package com.pelvovel.cameraplus.sdk.post;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface PostDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PostEntity post);

    @Query("SELECT * FROM post WHERE uri = :uri")
    PostEntity getPost(String uri);
}
