/*
 * Keeps the current Checkin in memory and publishes it through LiveData. updateCheckin sends a
 * list request with the session and location. On a "200" response it first has CacheRepository
 * purge stale caches against the new data, and only in that purge's callback does it swap in the
 * new object and notify.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.CheckinListRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.Date;

public class CheckinRepository {

    // Maintains local data cache of Checkin objects

    public CameraPlusClient client;
    public CacheRepository cacheRepository;

    public Checkin checkin;
    /**
     * Posts to this come from the cache executor thread, which is why postValue is used after
     * construction.
     */
    public MutableLiveData<Checkin> checkinLiveData;

    public CheckinRepository(CameraPlusClient client, CacheRepository cacheRepository) {
        this.client = client;
        this.cacheRepository = cacheRepository;
        checkin = new Checkin();
        checkinLiveData = new MutableLiveData<Checkin>();
        // setValue is LiveData's main-thread call, so this constructor must run on the main
        // thread. Observers get the initial placeholder, whose name is set on the same object just
        // after.
        checkinLiveData.setValue(checkin);
        checkin.setAroundMeName("Around Me");
    }

    public Checkin getCheckin() {
        return checkin;
    }

    public LiveData<Checkin> getCheckinLiveData() {
        return checkinLiveData;
    }

    // updateCheckin replaces the entire checkin object in memory on each success,
    // after purging caches that are too old or whose frames were modified since
    // they were created.

    public void updateCheckin(String sessionId, GeoLocation geoLocation, Resource.Listener<Checkin> listener) {
        CheckinListRequest request = new CheckinListRequest(sessionId, geoLocation);
        client.processRequest(request, resource -> {
            // Any code other than "200" yields an error resource carrying the previously stored
            // check-in, which stays unchanged.
            if (resource.getCode().equals("200")) {
                cacheRepository.removeAllOldCaches(resource.getData(), caches -> {
                    // Runs on the cache executor thread; the listener hears of the new check-in
                    // before LiveData observers do.
                    checkin = resource.getData();
                    checkin.setDate(new Date());
                    checkin.setGeoLocation(geoLocation);
                    listener.onUpdate(Resource.createSuccess(checkin, resource.getCode()));
                    checkinLiveData.postValue(checkin);
                });
            } else {
                listener.onUpdate(Resource.createError(resource.getCode(), resource.getMessage(), checkin));
            }
        });

    }


}
