/*
 * Holds a single Room database for the process, built lazily on the first getDatabase call and
 * reused by every caller after that.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Room database of the session_event table. SessionEventDatabase_Impl is its generated
 * implementation.
 */
@Database(entities = {SessionEventEntity.class}, version = 1, exportSchema = false)
public abstract class SessionEventDatabase extends RoomDatabase {

    public static volatile SessionEventDatabase INSTANCE;

    public abstract SessionEventDao sessionEventDao();

    public static SessionEventDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (SessionEventDatabase.class) {
                // The check is repeated under the lock so that two threads that both pass the
                // first check build only one database; volatile makes the built instance visible
                // to other threads.
                if (INSTANCE == null) {
                    // The application context is kept instead of the caller's, so an Activity
                    // passed in is not held by the singleton.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            SessionEventDatabase.class, "session_event_database").build();
                }
            }
        }
        return INSTANCE;
    }
}
