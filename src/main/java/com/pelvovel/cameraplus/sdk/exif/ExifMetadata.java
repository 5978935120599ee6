/*
 * Gathers frame, campaign, place and time-zone details into one object that Gson turns into JSON
 * with snake_case keys and back again. setUserCommentMetadata fills it in three steps: frame
 * details, then location details when the GeoLocation reports them set, then the time zone's ID
 * and short name. deserialize is the reverse and returns null instead of throwing on malformed
 * JSON.
 */
package com.pelvovel.cameraplus.sdk.exif;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.util.TimeZone;

public class ExifMetadata {
    /**
     * One static Gson serves every call. Gson instances are thread-safe, and a static field is
     * left out of the serialized JSON.
     */
    public static final Gson gson = new Gson();
    public String address;

    @SerializedName("audio_tag_name")
    public String audioTagName;

    /**
     * The int fields serialize as 0 when no frame was set. Null strings, by contrast, are omitted,
     * because Gson drops nulls by default.
     */
    @SerializedName("campaign_id")
    public int campaignId;

    @SerializedName("campaign_name")
    public String campaignName;

    @SerializedName("category_id")
    public String categoryId;

    @SerializedName("category_name")
    public String categoryName;

    public String city;

    @SerializedName("content_type")
    public String contentType;

    public String country;

    @SerializedName("frame_id")
    public int frameId;

    @SerializedName("frame_name")
    public String frameName;

    @SerializedName("place_name")
    public String placeName;

    public String state;

    @SerializedName("timezone")
    public String timeZone;

    @SerializedName("timezone_offset")
    public String timeZoneOffset;

    /**
     * Returns null both for null input and for text Gson rejects as malformed JSON.
     */
    public static ExifMetadata deserialize(String json) {
        if (json != null) {
            try {
                return gson.fromJson(json, ExifMetadata.class);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }

        return null;
    }

    public String getAddress() {
        return address;
    }

    public String getAudioTagName() {
        return audioTagName;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCity() {
        return city;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCountry() {
        return country;
    }

    public int getFrameId() {
        return frameId;
    }

    public String getFrameName() {
        return frameName;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getState() {
        return state;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public String serialize() {
        return gson.toJson(this);
    }

    public void setAudioTagName(String audioTagName) {
        this.audioTagName = audioTagName;
    }

    /**
     * A null frame leaves every frame field as it was, so earlier values survive.
     */
    public void setFrameInfo(FrameInfo frameInfo) {
        if (frameInfo != null) {
            frameId = frameInfo.getId();
            frameName = frameInfo.getName();
            campaignId = frameInfo.getCampaignId();
            campaignName = frameInfo.getCampaignName();
            contentType = frameInfo.getFrameType();
            categoryId = frameInfo.getCategoryId();
            categoryName = frameInfo.getCategoryName();
            // The retailer name is stored as the place name.
            placeName = frameInfo.getRetailerName();
        }
    }

    public void setUserCommentMetadata(FrameInfo frame, GeoLocation geoLocation, TimeZone timeZone) {
        setFrameInfo(frame);

        // geoLocation must be non-null. When it has no location info, the four address fields keep
        // their previous values, which are null on a new object.
        if (geoLocation.isLocationInfoSet()) {
            address = geoLocation.getAddress();
            city = geoLocation.getCity();
            state = geoLocation.getState();
            country = geoLocation.getCountry();
        }

        this.timeZone = timeZone.getID();
        // Passing false selects the standard-time short name in the default locale. During
        // daylight saving this string therefore does not match the zone's current offset. timeZone
        // must be non-null.
        this.timeZoneOffset = timeZone.getDisplayName(false, TimeZone.SHORT);
    }
}
