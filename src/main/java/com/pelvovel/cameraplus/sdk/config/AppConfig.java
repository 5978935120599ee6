/*
 * Holds the SDK settings as public fields so that ConfigLoader can write the whole object to
 * config.json with Gson and read it back. The static constants are not part of that JSON, because
 * Gson skips static fields by default.
 */
package com.pelvovel.cameraplus.sdk.config;

public class AppConfig {
    public static final String CF_KEYPAIR_ID_CODE = "keypair_id";
    public static final String CF_DOMAIN_CODE = "distribution_domain_name";
    public static final String CF_PK_CODE = "private_key_base64";
    public static final String TIME_TRAVEL_DEFAULT_CODE = "timetravel_enabled_status";
    public static final String VIDEO_PARAM_TYPE = "FILTER_ON_VIDEO";
    public String cloudFrontDomain;
    public String cloudFrontKeypairId;
    public String cloudFrontPK;
    /**
     * Defaults to true. A config.json without this key, or no file at all, leaves time travel
     * enabled, because Gson fills the object through the no-argument constructor.
     */
    public boolean timeTravelDefaultEnabled = true;
    /**
     * Created with the object, so a fresh AppConfig and a parsed file without a videoConfig key
     * both carry the VideoConfig defaults.
     */
    public VideoConfig videoConfig = new VideoConfig();

    public String getCloudFrontDomain() {
        return cloudFrontDomain;
    }

    public String getCloudFrontKeypairId() {
        return cloudFrontKeypairId;
    }

    public String getCloudFrontPK() {
        return cloudFrontPK;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public boolean isTimeTravelDefaultEnabled() {
        return timeTravelDefaultEnabled;
    }

    public void setCloudFrontDomain(String cloudFrontDomain) {
        this.cloudFrontDomain = cloudFrontDomain;
    }

    public void setCloudFrontKeypairId(String cloudFrontKeypairId) {
        this.cloudFrontKeypairId = cloudFrontKeypairId;
    }

    public void setCloudFrontPK(String cloudFrontPK) {
        this.cloudFrontPK = cloudFrontPK;
    }

    public void setTimeTravelDefaultEnabled(boolean timeTravelDefaultEnabled) {
        this.timeTravelDefaultEnabled = timeTravelDefaultEnabled;
    }

}
