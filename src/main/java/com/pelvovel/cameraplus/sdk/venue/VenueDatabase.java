/*
 * Declares the Room database that holds the venue table and gives out one shared instance per
 * process, built on the first getDatabase call; venueDao returns its data-access object.
 */
package com.pelvovel.cameraplus.sdk.venue;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Room database of the venue table. VenueDatabase_Impl is its generated implementation.
 */
@Database(entities = {VenueEntity.class}, version = 1, exportSchema = false)
public abstract class VenueDatabase extends RoomDatabase {

    public static volatile VenueDatabase INSTANCE;

    public abstract VenueDao venueDao();

    public static VenueDatabase getDatabase(Context context) {
        // The volatile field lets later calls skip the lock, and the second check inside the lock
        // stops two racing first calls from building two databases.
        if (INSTANCE == null) {
            synchronized (VenueDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            VenueDatabase.class, "venue_database").build();
                }
            }
        }
        return INSTANCE;
    }
}
