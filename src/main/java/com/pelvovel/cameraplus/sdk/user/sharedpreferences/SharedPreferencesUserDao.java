/*
 * Keeps the current User in memory, backed by a private preference file, and mirrors changes to a
 * LiveData holder so observers see them. The constructor loads the stored fields once. Each
 * mutating method writes its preference keys, changes the cached User and then posts it. getUser
 * returns that cached object and does not re-read preferences.
 */
package com.pelvovel.cameraplus.sdk.user.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserDao;

import java.text.ParseException;

public class SharedPreferencesUserDao implements UserDao {

    public User user;
    public MutableLiveData<User> userLiveData;
    public SharedPreferences prefs;

    public SharedPreferencesUserDao(Context context) {
        prefs = context.getSharedPreferences("PREF_USER_INFO", Context.MODE_PRIVATE);

        user = new User();
        user.setSessionId(prefs.getString("sid", null));
        // Missing int keys fall back to 0 and missing string keys to null, so a fresh install
        // yields a User with id 0 and no session.
        user.setId(prefs.getInt("userId", 0));
        user.setDeviceId(prefs.getInt("deviceId", 0));
        user.setAppId(prefs.getInt("app_id", 0));
        user.setSessionCount(prefs.getInt("sessionCount", 0));
        user.setAcceptPermissionTerms(prefs.getBoolean("acceptTerms", false));

        // A stored timestamp that fails to parse is ignored here rather than stopping the load.
        try {
            user.setLastUsedAt(prefs.getString("lastusedAt", null));
        } catch (ParseException e) { }

        userLiveData = new MutableLiveData<>();
        // setValue rather than postValue, so the holder already has the user when the constructor
        // returns. LiveData requires setValue on the main thread, so the DAO must be built there.
        userLiveData.setValue(user);
    }

    @Override
    public void deleteSessionId() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sid", null);
        editor.apply();
        user.setSessionId(null);
        // postValue hands the value to the main thread later, so this method may be called from
        // any thread.
        userLiveData.postValue(user);
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public LiveData<User> getUserLiveData() {
        return userLiveData;
    }

    @Override
    public void save(User user) {
        if (user != null) {
            // The count comes from preferences, or 1 if none is stored, and overwrites the passed
            // User's count. sessionCount is not written here; only updateSessionCount persists it.
            user.setSessionCount(prefs.getInt("sessionCount", 1));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("sid", user.getSessionId());
            editor.putInt("userId", user.getId());
            editor.putInt("deviceId", user.getDeviceId());
            editor.putInt("app_id", user.getAppId());
            editor.putString("lastusedAt", user.getLastUsedAtString());
            editor.putBoolean("acceptTerms", user.hasAcceptPermissionTerms());
            // commit writes synchronously, unlike the apply used by the other methods.
            editor.commit();
        }
        // This runs even for null, so save(null) makes getUser return null and posts null while
        // the stored keys stay as they were.
        this.user = user;
        userLiveData.postValue(this.user);
    }

    @Override
    public void update(String sessionId, GeoLocation geoLocation, String lastUsedAt) {
        user.setSessionId(sessionId);
        // geoLocation lives only in memory; no preference key holds it.
        user.setGeoLocation(geoLocation);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sid", sessionId);

        // A null lastUsedAt leaves both the stored and cached timestamp as they were. An
        // unparseable one is dropped unwritten, but the session id is still saved.
        if (lastUsedAt != null) {
            try {
                user.setLastUsedAt(lastUsedAt);
                editor.putString("lastusedAt", lastUsedAt);
            } catch (ParseException e) {
            }
        }
        editor.apply();
        userLiveData.postValue(user);
    }

    @Override
    public void updateSessionCount(int sessionCount) {
        user.setSessionCount(sessionCount);
        prefs.edit().putInt("sessionCount", sessionCount).apply();
        userLiveData.postValue(user);
    }
}
