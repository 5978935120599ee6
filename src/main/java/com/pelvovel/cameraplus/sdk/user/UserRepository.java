package com.pelvovel.cameraplus.sdk.user;

import androidx.lifecycle.LiveData;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.RefreshTokenRequest;
import com.pelvovel.cameraplus.sdk.api.RefreshTokenResponse;
import com.pelvovel.cameraplus.sdk.api.RegisterUserRequest;
import com.pelvovel.cameraplus.sdk.api.RegisterUserResponse;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.Date;

public class UserRepository {

    public CameraPlusClient cameraClient;
    public UserDao userDao;

    public UserRepository(
            CameraPlusClient cameraClient,
            UserDao userDao) {
        this.cameraClient = cameraClient;
        this.userDao = userDao;
    }

    /**
     * Deletes the stored session id.
     */
    public void deleteUser() {
        this.userDao.deleteSessionId();
    }

    /**
     * A snapshot of the current user.
     */
    public User getUser() {
        return this.userDao.getUser();
    }

    /**
     * Listen to user changes in the repository.
     */
    public LiveData<User> getUserLiveData() {
        return this.userDao.getUserLiveData();
    }

    /**
     * Refreshes the session with the server and stores the new session id and location.
     */
    public void refreshToken(GeoLocation geoLocation, Resource.Listener<User> listener) {
        User user = this.userDao.getUser();
        // Success is decided only by code "200". The request carries the last-used time read
        // before it; the new session is in use from now, so now is written back (with the old
        // time it would count as expired at once). The listener gets the user as stored afterwards.
        cameraClient.processRequest(new RefreshTokenRequest(user.getSessionId(), geoLocation, user.getLastUsedAtString()), (Resource<RefreshTokenResponse> resource) -> {
            Resource<User> userResource;
            if (resource.getCode().equals("200")) {
                this.userDao.update(
                        resource.getData().getSessionId(),
                        geoLocation,
                        User.DATE_FORMATTER.format(new Date()));
                userResource = Resource.createSuccess(this.userDao.getUser(), resource.getCode());
            } else {
                // On failure, data from the response is dropped and the error carries the stored
                // user.
                userResource = Resource.createError(resource.getCode(), resource.getMessage(), this.userDao.getUser());
            }
            listener.onUpdate(userResource);
        });
    }

    /**
     * Registers a new session id with the server and stores the returned user data.
     */
    public void registerUser(GeoLocation geoLocation, Resource.Listener<User> listener) {
        // Only the location is sent; no existing session id goes with it.
        cameraClient.processRequest(new RegisterUserRequest(geoLocation), (Resource<RegisterUserResponse> resource) -> {
            Resource<User> userResource;
            if (resource.getCode().equals("200")) {
                RegisterUserResponse data = resource.getData();
                // Starts from the stored user, so fields the response does not set, such as
                // session count and last-used time, keep their stored values.
                User user = this.userDao.getUser();
                user.setGeoLocation(geoLocation);
                user.setAppId(data.getAppId());
                user.setDeviceId(data.getDeviceId());
                user.setFirstTime(data.isFirstTime());
                user.setId(data.getUserId());
                user.setSessionId(data.getSessionId());
                this.userDao.save(user);

                userResource = Resource.createSuccess(this.userDao.getUser(), resource.getCode());
            } else {
                userResource = Resource.createError(resource.getCode(), resource.getMessage(), this.userDao.getUser());
            }
            listener.onUpdate(userResource);
        });
    }

    /**
     * Update the stored location.
     */
    public void updateGeoLocation(GeoLocation geoLocation) {
        User user = this.userDao.getUser();
        // Keeps the stored session id and last-used time; only the location changes.
        this.userDao.update(
                user.getSessionId(),
                geoLocation,
                user.getLastUsedAtString());
    }

    /**
     * Update the stored last used timestamp.
     */
    public void updateLastUsedAt(Date lastUsedAt) {
        User user = this.userDao.getUser();
        // Stored via DATE_FORMATTER, so milliseconds are written as 000.
        this.userDao.update(
                user.getSessionId(),
                user.getGeoLocation(),
                User.DATE_FORMATTER.format(lastUsedAt));
    }

    /**
     * Update the stored session count.
     */
    public void updateSessionCount(int sessionCount) {
        this.userDao.updateSessionCount(sessionCount);
    }

    /**
     * Updates the given user.
     */
    public void updateUser(User user) {
        this.userDao.save(user);
    }
}
