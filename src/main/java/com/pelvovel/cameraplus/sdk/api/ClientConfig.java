/*
 * Holds the settings the client reads: the base URL used by UrlList, the key and secret that must
 * both be set before any request is sent, and the bundle, platform and app type copied into signed
 * request bodies.
 */
package com.pelvovel.cameraplus.sdk.api;

public class ClientConfig {
    public String apiKey;
    public String apiSecret;
    public String appType;
    public String baseUrl;
    public String bundle;
    public String platform;

    /**
     * The arguments come as base URL, secret, then API key, which is not the field order, so
     * callers must pass the secret before the key.
     */
    public ClientConfig(String baseUrl, String secret, String apiKey, String bundle, String platform, String appType) {
        this.baseUrl = baseUrl;
        this.apiSecret = secret;
        this.apiKey = apiKey;
        this.bundle = bundle;
        this.platform = platform;
        this.appType = appType;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getAppType() {
        return appType;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBundle() {
        return bundle;
    }

    public String getPlatform() {
        return platform;
    }
}
