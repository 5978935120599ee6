/*
 * Turns a latitude and longitude into address, city, state and country, filling the given
 * GeoLocation in place. Each request runs on one background thread: it checks a small LRU cache,
 * then tries the platform Geocoder, and only if that leaves the location info unset asks the
 * CameraPlusClient server. Successful results are cached before the listener is told, so a repeat
 * lookup for a matching key is answered from memory without another geocoder or server call.
 */
package com.pelvovel.cameraplus.sdk.location.google;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.LruCache;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.ReverseGeocodeRequest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.location.ReverseGeocoder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class GoogleReverseGeocoder implements ReverseGeocoder {
    public CameraPlusClient client;
    public Executor executor;
    /**
     * Null when the platform has no geocoder backend; reverseGeocode then goes straight to the
     * server.
     */
    public Geocoder geocoder;
    /**
     * Maps a requested GeoLocation to its resolved one; holds at most 16 entries and evicts the
     * least recently used.
     */
    public LruCache<GeoLocation, GeoLocation> cache;

    public GoogleReverseGeocoder(Context context, CameraPlusClient apiClient) {
        this.client = apiClient;
        if (Geocoder.isPresent()) {
            geocoder = new Geocoder(context);
        }
        cache = new LruCache<>(16);
        // One worker thread runs requests in submission order and keeps the blocking Geocoder call
        // off the caller's thread.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void reverseGeocode(GeoLocation geoLocation, Resource.Listener<GeoLocation> listener) {
        executor.execute(() -> {
            Resource<GeoLocation> result = null;
            GeoLocation cachedLocation = cache.get(geoLocation);
            if (cachedLocation == null) {
                try {// use the platform geocoder if present.
                    // Asks for at most one result; only the first address is used.
                    List<Address> addresses = geocoder != null
                            ? geocoder.getFromLocation(geoLocation.getLatitude(), geoLocation.getLongitude(), 1)
                            : null;
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        StringBuilder sb = new StringBuilder();
                        // Address line indexes run from 0 to getMaxAddressLineIndex inclusive, and
                        // each line is followed by a newline, so lines A and B give A, newline, B,
                        // newline.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            sb.append(address.getAddressLine(i)).append("\n");
                        }
                        geoLocation.setAddress(sb.toString());
                        geoLocation.setCity(address.getLocality());
                        geoLocation.setState(address.getAdminArea());
                        geoLocation.setCountry(address.getCountryName());
                    }
                } catch (IOException e) {
                    // An I/O failure is only logged; the isLocationInfoSet check below then sends
                    // the request to the server.
                    Timber.e(e);
                }

                if (!geoLocation.isLocationInfoSet()) {
                    // The server reply arrives through the client's callback, so the listener may
                    // be called on a different thread than in the local paths.
                    client.processRequest(new ReverseGeocodeRequest(geoLocation.getLatitude(), geoLocation.getLongitude()), serverResult -> {
                        if (serverResult.getStatus() == Resource.Status.SUCCESS) {
                            GeoLocation location = serverResult.getData();
                            // Copies the requested coordinates onto the server's result before
                            // caching and reporting it.
                            location.setLocation(geoLocation.getLocation());
                            cache.put(geoLocation, location);
                            listener.onUpdate(Resource.createSuccess(location, "200"));
                        } else if (serverResult.getStatus() == Resource.Status.ERROR) {
                            // The error carries the original GeoLocation. A status other than
                            // SUCCESS or ERROR produces no listener call.
                            listener.onUpdate(Resource.createError("404", "Could not find address.", geoLocation));
                        }
                    });
                    // Returns early because the server callback reports the result itself; falling
                    // through would call the listener with a null result.
                    return;
                } else { // the platform geocoder was successful
                    // Caches the request object itself, now filled in, as its own value.
                    cache.put(geoLocation, geoLocation);
                    result = Resource.createSuccess(geoLocation, "200");
                }
            } else {
                result = Resource.createSuccess(cachedLocation, "200");
            }
            listener.onUpdate(result);
        });
    }
}
