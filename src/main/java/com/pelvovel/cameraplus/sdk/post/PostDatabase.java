/*
 * Opens the single Room database file "post_database", which holds the post table.
 */
package com.pelvovel.cameraplus.sdk.post;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Room database of the post table. PostDatabase_Impl is its generated implementation.
 */
@Database(entities = {PostEntity.class}, version = 1, exportSchema = false)
public abstract class PostDatabase extends RoomDatabase {

    // volatile, so a thread that sees a non-null INSTANCE also sees it fully built.
    public static volatile PostDatabase INSTANCE;

    public abstract PostDao postDao();

    // Double-checked locking builds the database once per process from the application context.
    // Later calls return that instance without taking the lock.
    public static PostDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (PostDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            PostDatabase.class, "post_database").build();
                }
            }
        }
        return INSTANCE;
    }
}
