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
public interface SessionEventDao {

    @Insert
    void insert(SessionEventEntity event);

    @Update
    void update(List<SessionEventEntity> events);

    @Delete
    void deleteEvents(List<SessionEventEntity> events);

    @Query("SELECT * FROM session_event WHERE process_step = 0")
    SessionEventEntity[] getUnprocessedEvents();

    @Query("SELECT * FROM session_event WHERE process_step = 1")
    SessionEventEntity[] getInProcessEvents();
}
