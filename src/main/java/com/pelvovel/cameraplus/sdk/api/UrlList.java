/*
 * Builds the SDK's API endpoint and asset URLs. Endpoints are the base URL plus a fixed path; file
 * assets become presigned URLs from either the CloudFront client or the AWS generator. The AR,
 * frame-image and font getters try CloudFront unless aws is true and fall back to the AWS
 * generator whenever that attempt gives null. The blob getters pick exactly one generator with no
 * fallback, and use a base-URL path when blobId is null.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.aws.CloudFrontClient;

import java.util.Locale;

public class UrlList {

    public static final String FONT_FILE = "files/fonts/%s.ttf";
    public static final String REVERSE_GEOCODE = "%s/google/geocode/reverse?apikey=%s&q=%f,%f";
    public static final String FRAME_PROPERTIES = "%s/gc/sys/objblob/frame/%d/tb_props";
    public static final String FILTER_IMAGE = "%s/gc/sys/objblob/frame/%d/bi";
    public static final String STICKER_IMAGE = "%s/gc/sys/objblob/frame/%d/sticker";
    /**
     * The blob patterns use %s for the frame ID as well, so the int prints as its decimal text;
     * blob "abc" with frame 7 gives BLOBS/abc/7_tb_props.
     */
    public static final String FRAME_PROPERTIES_AWS = "BLOBS/%s/%s_tb_props";
    /**
     * Relative keys, not full URLs; the getters pass them to a presigning generator. Retailer 3,
     * campaign 12, frame 45 gives retailers/3/12/frames/45_tb.png.
     */
    public static final String FRAME_IMAGE = "retailers/%d/%d/frames/%d_tb.png";
    public static final String AR_SCENE = "retailers/%d/%d/frames/%d_scene_info.json";
    public static final String AR_ASSET = "retailers/%d/%d/frames/%d_%s";
    public static final String SESSION_EVENT = "%s/events/session/save";
    public static final String POST_EVENT = "%s/events/post/save";
    public static final String CREATE_POST = "%s/v3/post/create";
    public static final String CHECKIN_LIST = "%s/v3/checkin/list";
    public static final String TIME_TRAVEL_CHECKIN_LIST = "%s/timetravel/checkin/list";
    /**
     * The API key is inserted unencoded, and the client query value is fixed.
     */
    public static final String CONFIG = "%s/app/config/list?apikey=%s&client=android";
    public static final String REFRESH_TOKEN = "%s/user/token/refresh";
    public static final String FILTER_IMAGE_AWS = "BLOBS/%s/%s_bi";
    public static final String STICKER_IMAGE_AWS = "BLOBS/%s/%s_sticker";
    public static final String REGISTER_USER = "%s/user/register";

    public String baseUrl;
    public CloudFrontClient cloudFrontClient;
    public AwsUrlGenerator awsUrlGenerator;

    public UrlList(String baseUrl, AwsUrlGenerator awsUrlGenerator, CloudFrontClient cloudFrontClient) {
        this.baseUrl = baseUrl;
        this.awsUrlGenerator = awsUrlGenerator;
        this.cloudFrontClient = cloudFrontClient;
    }

    public String getARSceneUrl(int retailerId, int campaignId, int frameId, boolean aws) {
        // Locale.US keeps the %d digits ASCII whatever the device locale. The endpoint getters
        // skip it because they format only %s strings.
        String fileUri = String.format(Locale.US, AR_SCENE, retailerId, campaignId, frameId);
        String url = null;
        // With aws false, CloudFront is tried first; with aws true, or when CloudFront returns
        // null, the AWS generator supplies the URL.
        if (!aws) {
            url = cloudFrontClient.generatePresignedUrl(fileUri);
        }
        if (url == null) {
            url = awsUrlGenerator.generatePresignedURL(fileUri);
        }
        return url;
    }

    public String getArAssetUrl(int retailerId, int campaignId, int frameId, String fileName, boolean aws) {
        // Same fallback as getARSceneUrl; the file name follows the frame ID after an underscore.
        String fileUri = String.format(Locale.US, AR_ASSET, retailerId, campaignId, frameId, fileName);
        String url = null;
        if (!aws) {
            url = cloudFrontClient.generatePresignedUrl(fileUri);
        }
        if (url == null) {
            url = awsUrlGenerator.generatePresignedURL(fileUri);
        }
        return url;
    }

    public String getCheckinListUrl() {
        return String.format(CHECKIN_LIST, baseUrl);
    }

    public String getConfigUrl(String apiKey) {
        return String.format(CONFIG, baseUrl, apiKey);
    }

    public String getCreatePostUrl() {
        return String.format(CREATE_POST, baseUrl);
    }

    public String getFilterImageUrl(String blobId, int frameId, boolean aws) {
        // A non-null blobId selects one generator by the aws flag with no fallback, so a null from
        // CloudFront is returned as is; a null blobId uses the base-URL path with the frame ID.
        if (blobId != null) {
            String fileUri = String.format(FILTER_IMAGE_AWS, blobId, frameId);
            return aws ? awsUrlGenerator.generatePresignedURL(fileUri)
                    : cloudFrontClient.generatePresignedUrl(fileUri);
        }
        return String.format(Locale.US, FILTER_IMAGE, baseUrl, frameId);
    }

    public String getFontFileUrl(String fontId, boolean aws) {
        // The font ID is inserted as given; the same CloudFront-then-AWS fallback follows.
        String fileUri = String.format(FONT_FILE, fontId);
        String url = null;
        if (!aws) {
            url = cloudFrontClient.generatePresignedUrl(fileUri);
        }
        if (url == null) {
            url = awsUrlGenerator.generatePresignedURL(fileUri);
        }
        return url;
    }

    public String getFrameImageUrl(int retailerId, int campaignId, int frameId, boolean aws) {
        String fileUri = String.format(Locale.US, FRAME_IMAGE, retailerId, campaignId, frameId);
        String url = null;
        if (!aws) {
            url = cloudFrontClient.generatePresignedUrl(fileUri);
        }
        if (url == null) {
            url = awsUrlGenerator.generatePresignedURL(fileUri);
        }
        return url;
    }

    public String getFramePropertiesUrl(String blobId, int frameId, boolean aws) {
        if (blobId != null) {
            String fileUri = String.format(FRAME_PROPERTIES_AWS, blobId, frameId);
            return aws ? awsUrlGenerator.generatePresignedURL(fileUri)
                    : cloudFrontClient.generatePresignedUrl(fileUri);
        }
        return String.format(Locale.US, FRAME_PROPERTIES, baseUrl, frameId);
    }

    public String getPostEventUrl() {
        return String.format(POST_EVENT, baseUrl);
    }

    public String getRefreshTokenUrl() {
        return String.format(REFRESH_TOKEN, baseUrl);
    }

    /**
     * The latitude and longitude are rounded to %f's six decimals. The apiKey is inserted as
     * given.
     */
    public String getReverseGeocodeUrl(String apiKey, double latitude, double logitude) {
        // Locale.US keeps a dot as the decimal separator, which the comma between the two values
        // relies on; 40.7128 and -74.006 give q=40.712800,-74.006000.
        return String.format(Locale.US, REVERSE_GEOCODE, baseUrl, apiKey, latitude, logitude);
    }

    public String getSessionEventUrl() {
        return String.format(SESSION_EVENT, baseUrl);
    }

    /**
     * Follows the same blobId rule as getFilterImageUrl.
     */
    public String getStickerImageUrl(String blobId, int frameId,boolean aws) {
        if (blobId != null) {
            String fileUri = String.format(STICKER_IMAGE_AWS, blobId, frameId);
            return aws ? awsUrlGenerator.generatePresignedURL(fileUri)
                    : cloudFrontClient.generatePresignedUrl(fileUri);
        }
        return String.format(Locale.US, STICKER_IMAGE, baseUrl, frameId);
    }

    public String getTimeTravelCheckinList() {
        return String.format(TIME_TRAVEL_CHECKIN_LIST, baseUrl);
    }

    public String getUserRegistrationUrl() {
        return String.format(REGISTER_USER, baseUrl);
    }

    /**
     * Affects only URLs built afterwards; strings already returned keep the old base.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
