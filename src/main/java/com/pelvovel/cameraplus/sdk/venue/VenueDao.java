package com.pelvovel.cameraplus.sdk.venue;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface VenueDao {

    /**
     * A venue stored again replaces the earlier row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VenueEntity venue);

    @Query("SELECT * FROM venue WHERE id = :venueId")
    VenueEntity getVenue(String venueId);
}
