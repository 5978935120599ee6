/*
 * Holds the parsed check-in list payload and converts it into the app's Checkin model. toCheckin
 * flattens the global frames into FrameInfo objects and turns each check-in frame into a
 * PointOfInterest. Each point of interest gets a filled-in Venue, GeoLocation and category, plus
 * one FrameInfo per frame of its campaign. Integer flags count as true when non-zero, and a
 * content type equal to "sticker" marks a sticker frame; any other value leaves the FrameInfo
 * default. The nested classes mirror the JSON shape that Gson fills.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.venue.Venue;

import java.util.ArrayList;
import java.util.Date;

public class CheckinListResponse {
    public final static String DEFAULT_CONTENT_TYPE = "default";
    /**
     * Compared with equals, so the match is exact and case-sensitive.
     */
    public final static String STICKER_CONTENT_TYPE = "sticker";
    public String aroundMeName;
    public ArrayList<CheckinFrame> checkinFrames;
    public ArrayList<GlobalFrame> globalFrames;

    public String getAroundMeName() {
        return aroundMeName;
    }

    public ArrayList<CheckinFrame> getCheckinFrames() {
        return checkinFrames;
    }

    /**
     * Makes one FrameInfo per ApiFrame in the check-in frame's campaign, in list order, and gives
     * every frame the same venue instance. It returns an empty list when the campaign info or its
     * frames are missing.
     */
    private ArrayList<FrameInfo> extractFrames(CheckinFrame checkinFrame, Venue venue) {
        ArrayList<FrameInfo> output = new ArrayList<>();

        if ((checkinFrame.campaignInfo != null) && (checkinFrame.campaignInfo.frames != null)) {
            for (ApiFrame apiFrame : checkinFrame.campaignInfo.frames) {
                FrameInfo frameInfo = new FrameInfo();

                frameInfo.setId(apiFrame.frame_id);
                frameInfo.setRetailerId(checkinFrame.retailerId);
                frameInfo.setVenue(venue);
                frameInfo.setFrameType(apiFrame.frame_type);

                frameInfo.setRetailerName(checkinFrame.name);
                frameInfo.setName(apiFrame.name);
                frameInfo.setHint(apiFrame.frame_hint);
                // Any non-zero value counts as movable, so 2 gives true and 0 gives false.
                frameInfo.setMovable(apiFrame.movable != 0);
                frameInfo.setDirectoryName(apiFrame.blob_dir_name);

                // With no date, the FrameInfo's own default last-modified value is kept.
                if (apiFrame.lastModified != null) {
                    frameInfo.setLastModified(apiFrame.lastModified.getTime());
                }

                if ((checkinFrame.campaignInfo != null) && (checkinFrame.campaignInfo.location != null)) {
                    frameInfo.setRetailerLocationId(checkinFrame.campaignInfo.location.location_id);
                }

                // Frames without campaign data keep the FrameInfo defaults for campaign id and
                // name.
                if ((checkinFrame.campaignInfo != null) && (checkinFrame.campaignInfo.campaign != null)) {
                    frameInfo.setCampaignId(checkinFrame.campaignInfo.campaign.campaign_id);
                    frameInfo.setCampaignName(checkinFrame.campaignInfo.campaign.name);
                }

                // The hint becomes "" so that readers never get a null hint.
                if (frameInfo.getHint() == null) frameInfo.setHint("");

                if (STICKER_CONTENT_TYPE.equals(apiFrame.frame_content_type)) {
                    frameInfo.setContentType(FrameInfo.ContentType.STICKER);
                }

                output.add(frameInfo);
            }
        }

        return output;
    }

    /**
     * Makes one FrameInfo per global frame. Its own fields are filled first, then extra detail
     * comes from the matching ApiFrame in the attached campaign details.
     */
    private ArrayList<FrameInfo> extractGlobalFrames() {
        ArrayList<FrameInfo> output = new ArrayList<>();
        if (globalFrames != null) {
            for (GlobalFrame globalFrame : globalFrames) {
                FrameInfo frameInfo = new FrameInfo();
                // Stays 0 when the campaign details or the campaign are missing.
                int campaignId = 0;
                int retailerId = 0;
                String retailerName = globalFrame.name;

                if (globalFrame.campaignDetails != null) {
                    retailerId = globalFrame.campaignDetails.retailerId;

                    if ((globalFrame.campaignDetails.campaignInfo != null)) {
                        if (globalFrame.campaignDetails.campaignInfo.campaign != null) {
                            campaignId = globalFrame.campaignDetails.campaignInfo.campaign.campaign_id;
                            // Once a campaign is present, the retailer name is the campaign's
                            // name; otherwise it stays the global frame's own name.
                            retailerName = globalFrame.campaignDetails.campaignInfo.campaign.name;
                        }

                        if ((globalFrame.campaignDetails.campaignInfo.frames != null)) {
                            // Once a frames list exists, the content type is set to DEFAULT even
                            // when no frame matches.
                            FrameInfo.ContentType contentType = FrameInfo.ContentType.DEFAULT;
                            for (ApiFrame frame : globalFrame.campaignDetails.campaignInfo.frames) {
                                // Only the first frame with the same id is used; for a global
                                // frame id 7 and frames with ids 3, 7, 7, only the first 7 counts.
                                if (frame.frame_id != globalFrame.frame_id) continue;

                                if (STICKER_CONTENT_TYPE.equals(frame.frame_content_type)) {
                                    contentType = FrameInfo.ContentType.STICKER;
                                    frameInfo.setMovable(frame.movable != 0);
                                }

                                if (frame.lastModified != null) {
                                    frameInfo.setLastModified(frame.lastModified.getTime());
                                }
                                break;
                            }

                            frameInfo.setContentType(contentType);
                        }
                    }
                }

                // A top-level "sticker" overrides the matched frame and takes movable from the
                // global frame, replacing the value the matched frame set.
                if (globalFrame.frame_content_type != null) {
                    if (globalFrame.frame_content_type.equals(STICKER_CONTENT_TYPE)) {
                        frameInfo.setContentType(FrameInfo.ContentType.STICKER);
                        frameInfo.setMovable(globalFrame.movable != 0);
                    }
                }

                frameInfo.setId(globalFrame.frame_id);
                frameInfo.setCampaignId(campaignId);
                frameInfo.setRetailerId(retailerId);

                frameInfo.setFrameType(globalFrame.frame_type);
                frameInfo.setRetailerName(retailerName);
                frameInfo.setName(globalFrame.name);
                frameInfo.setDirectoryName(globalFrame.blob_dir_name);

                // A last-modified value of 0 is taken as unset, so the global frame's date is used
                // only when the matched frame gave none.
                if ((frameInfo.getLastModified() == 0) && (globalFrame.lastModified != null)) {
                    frameInfo.setLastModified(globalFrame.lastModified.getTime());
                }

                output.add(frameInfo);
            }
        }

        return output;
    }

    public ArrayList<GlobalFrame> getGlobalFrames() {
        return globalFrames;
    }

    /**
     * Global frames are always set, possibly to an empty list. Points of interest are set only
     * when the check-in frames list is present.
     */
    public Checkin toCheckin() {
        Checkin checkin = new Checkin();

        checkin.setAroundMeName(aroundMeName);
        checkin.setGlobalFrameInfoList(extractGlobalFrames());

        if (checkinFrames != null) {
            ArrayList<PointOfInterest> pois = new ArrayList<>();

            for (CheckinFrame checkinFrame : checkinFrames) {
                PointOfInterest poi = new PointOfInterest();

                // A partner entry, a missing or empty name, or a missing or empty category icon
                // URL makes the campaign name the display name; for example, partner true with the
                // name "Cafe" still shows the campaign name.
                if (checkinFrame.partner
                        || (checkinFrame.name == null)
                        || checkinFrame.name.isEmpty()
                        || (checkinFrame.fsCategory == null)
                        || (checkinFrame.fsCategory.icon_url == null)
                        || (checkinFrame.fsCategory.icon_url.isEmpty())) {
                    if ((checkinFrame.campaignInfo != null) && (checkinFrame.campaignInfo.campaign != null)) {
                        poi.setName(checkinFrame.campaignInfo.campaign.name);
                    }
                } else {
                    poi.setName(checkinFrame.name);
                }

                // With no campaign to fall back on, the name becomes "".
                if (poi.getName() == null) poi.setName("");

                if ((checkinFrame.campaignInfo != null) && (checkinFrame.campaignInfo.campaign != null)) {
                    poi.setCampaignName(checkinFrame.campaignInfo.campaign.name);
                } else {
                    poi.setCampaignName("");
                }
                poi.setId(checkinFrame.retailerId);

                // The venue, its location and its category are filled in place through the getters
                // of the new point of interest.
                Venue venue = poi.getVenue();
                venue.setVenueId(checkinFrame.venueId);
                venue.setDistance(checkinFrame.distance);
                venue.setName(checkinFrame.name);
                venue.setZipCode(checkinFrame.zipCode);

                GeoLocation geoLocation = venue.getGeoLocation();
                geoLocation.setAddress(checkinFrame.address);
                geoLocation.setCity(checkinFrame.city);
                geoLocation.setLatitude(checkinFrame.lat);
                geoLocation.setLongitude(checkinFrame.lng);
                geoLocation.setState(checkinFrame.state);
                geoLocation.setCountry(checkinFrame.country);

                if (checkinFrame.fsCategory != null) {
                    poi.setIconUrl(checkinFrame.fsCategory.icon_url);
                    venue.getCategory().setId(checkinFrame.fsCategory.category_id);
                    venue.getCategory().setName(checkinFrame.fsCategory.category_name);
                }

                poi.setRetailerLocationId(checkinFrame.retailerlocId);

                // Venue id falls back in order: the check-in frame's own id, then the location id
                // as text, then "0". For an empty id and location_id 42 it becomes "42"; with no
                // location it becomes "0".
                if ((checkinFrame.campaignInfo != null) && (checkinFrame.campaignInfo.location != null)
                        && ((poi.getVenueId() == null) || poi.getVenueId().isEmpty())) {
                    venue.setVenueId(Integer.toString(checkinFrame.campaignInfo.location.location_id));
                }

                if ((poi.getVenueId() == null) || poi.getVenueId().isEmpty()) {
                    venue.setVenueId("0");
                }

                // Frames are built after the venue is complete and share that same instance.
                poi.setFrameInfoList(extractFrames(checkinFrame, venue));

                pois.add(poi);
            }
            checkin.setPois(pois);
        }

        return checkin;
    }

    /**
     * Fields are named after the JSON keys; Gson fills them by name, and the date fields are
     * parsed by its date handling.
     */
    public static class ApiFrame {
        public int active;

        public Date createdOn;
        public String frame_content_type;
        public int frame_id;
        public String frame_tags;
        public String frame_type;
        public Date updatedOn;
        public int sort_order;
        public int movable;
        public int optin_algorithm;
        public String frame_hint;
        public String blob_dir_name;
        public String name;
        public int optin_menu;
        public Job job;
        public Date lastModified;
    }

    public static class Job {
        public int job_id;
        public String job_name;
        public Date start_date;
        public Date end_date;
        public String timezone;
        public String start_cron_expression;
        public String end_cron_expression;
        public int entity_id;
        public String entity_type;
        public String job_type;
        public int job_status;
        public Date createdOn;
        public Date updatedOn;
    }

    public static class Location {
        public int location_id;
        public String location_name;
        public String location_type;
        public int geofence_id;
        public int country_id;
        public int state_id;
        public int city_id;
        public int zipcode_id;
        public Date createdOn;
        public Date updatedOn;
    }

    public static class FsCategory {
        public int id;
        public double radius;
        public String icon_prefix;
        public String icon_suffix;
        public String icon_url;
        public String category_id;
        public int rank;
        public String category_name;
        public int shouldHide;
    }

    /**
     * A frame offered outside any point of interest. Its campaign details can override the
     * retailer, campaign, content type and last-modified values.
     */
    public static class GlobalFrame {
        public int frame_id;
        public String name;
        public String blob_dir_name;
        public String frame_type;
        public String frame_tags;
        public int sort_order;
        public int movable;
        public int optin_algorithm;
        public int optin_menu;
        public int active;
        public String frame_content_type;
        public CampaignDetails campaignDetails;
        public Date lastModified;
    }

    /**
     * One nearby venue entry; its location, category and campaign feed the point of interest.
     */
    public static class CheckinFrame {
        public double lat;
        public int retailerlocId;
        public double lng;
        public String zipCode;
        public String name;
        public FsCategory fsCategory;
        public int retailerId;
        public String venueId;
        public int distance;
        public CampaignInfo campaignInfo;
        public int active;
        public String address;
        public String city;
        public String state;
        public String country;
        public boolean partner;
        public boolean deleted;
        public int enableDemo;
    }

    public static class CampaignDetails {
        public double lat;
        public int retailerlocId;
        public double lng;
        public int retailerId;
        public int distance;
        public CampaignInfo campaignInfo;
        public int active;
        public boolean partner;
        public boolean deleted;
        public int enableDemo;
    }

    /**
     * Shared by check-in frames and campaign details, so both paths read the same location,
     * campaign and frame list.
     */
    public static class CampaignInfo {
        public Location location;
        public Campaign campaign;
        public ArrayList<ApiFrame> frames;
    }

    public static class Campaign {
        public int active;
        public int campaign_id;
        public String name;
        public Date startDate;
        public Date endDate;
        public String campaignForApp;
        public int retailer_id;
        public double geoRadius;
        public int enableGCPro;
        public int canShareURL;
        public int isTriggerAdditionalOnCheckin;
        public int isTriggerAdditionalOnReward;
        public int optin_algorithm;
        public int optin_menu;
        public int allowUserPhotoUpload;
        public int campaign_type;
        public int enableCampaignCode;
        public int gcprocode_usage_limit;
        public int campaigncode_usage_limit;
        public Date createdOn;
        public int createdBy;
        public Date updatedOn;
        public int updatedBy;
        public int enableDCC;
        public int isDcc_header;
        public int isDcc_field1;
        public int isDcc_field2;
        public int dcc_enable_urlredirect;
        public int isTriggerEmailOnReward;
    }
}
