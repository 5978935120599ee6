package com.pelvovel.cameraplus.sdk.location;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

/**
 * Fills in the address, city, state and country of a place from its coordinates.
 */
public interface ReverseGeocoder {

    void reverseGeocode(GeoLocation geoLocation, Resource.Listener<GeoLocation> listener);
}
