/*
 * Opens the post_event Room database once per process and hands out its PostEventDao.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Room database of the post_event table. PostEventDatabase_Impl is its generated
 * implementation.
 */
@Database(entities = {PostEventEntity.class}, version = 1, exportSchema = false)
public abstract class PostEventDatabase extends RoomDatabase {

    public static volatile PostEventDatabase INSTANCE;

    public abstract PostEventDao postEventDao();

    public static PostEventDatabase getDatabase(Context context) {
        // The first check skips the lock once the database exists. The second check stops two
        // threads that both saw null from building it twice, and volatile makes the built instance
        // visible to other threads.
        if (INSTANCE == null) {
            synchronized (PostEventDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the long-lived instance from holding a
                    // shorter-lived context.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            PostEventDatabase.class, "post_event_database").build();
                }
            }
        }
        return INSTANCE;
    }
}
