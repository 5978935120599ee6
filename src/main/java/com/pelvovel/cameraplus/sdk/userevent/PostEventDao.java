package com.pelvovel.cameraplus.sdk.userevent;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * process_step 0 marks an event not yet sent, 1 an event reserved by a running sync.
 */
@Dao
public interface PostEventDao {

    @Insert
    void insert(PostEventEntity event);

    @Update
    void update(List<PostEventEntity> events);

    @Delete
    void deleteEvents(List<PostEventEntity> events);

    @Query("SELECT * FROM post_event WHERE process_step = 0")
    PostEventEntity[] getUnprocessedEvents();

    @Query("SELECT * FROM post_event WHERE process_step = 1")
    PostEventEntity[] getInProcessEvents();
}
