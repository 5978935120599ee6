/*
 * Declares access to the single stored user: reading it directly or as LiveData, saving it whole,
 * and updating its session fields one change at a time.
 */
package com.pelvovel.cameraplus.sdk.user;

import androidx.lifecycle.LiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

/**
 * Storage of the one device user.
 */
public interface UserDao {
    void deleteSessionId();

    User getUser();

    LiveData<User> getUserLiveData();

    void save(User user);

    void update(String sessionId, GeoLocation geoLocation, String lastUsedAt);

    void updateSessionCount(int sessionCount);
}
