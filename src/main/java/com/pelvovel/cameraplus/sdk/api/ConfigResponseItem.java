/*
 * Carries one configuration parameter record: an id, an app id, a code, a type and a value. The
 * snake_case public fields hold the data, and the camelCase getters return it unchanged.
 */
package com.pelvovel.cameraplus.sdk.api;

public class ConfigResponseItem {
    public int app_id;
    public int id;
    public String param_code;
    public String param_type;
    public String param_value;

    public int getAppId() {
        return app_id;
    }

    public int getId() {
        return id;
    }

    public String getParamCode() {
        return param_code;
    }

    public String getParamType() {
        return param_type;
    }

    public String getParamValue() {
        return param_value;
    }
}
