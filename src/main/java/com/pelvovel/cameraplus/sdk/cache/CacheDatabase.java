/*
 * Hands out one process-wide Room database named cache_database. It is built lazily on the first
 * call, using double-checked locking on the volatile INSTANCE.
 */
package com.pelvovel.cameraplus.sdk.cache;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {CacheEntity.class}, version = 1, exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {
    public static volatile CacheDatabase INSTANCE;

    public abstract CacheDao cacheDao();

    public static CacheDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (CacheDatabase.class) {
                if (INSTANCE == null) {
                    // Once the instance exists, context arguments in later calls are ignored.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), CacheDatabase.class, "cache_database")
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
