/*
 * Fetches the config list with a GET to a URL derived from the client's API key and folds the
 * returned parameter items into one AppConfig. createRequest only sets the URL. processResponse
 * parses the reply into a GenericResponse, passes it through the client's shared response
 * handling, and then sorts each item by type and code.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.config.AppConfig;

import java.util.List;

/**
 * Loads the remote app config: the CloudFront key pair, domain and private key, the time-travel
 * default and the FILTER_ON_VIDEO settings, which go into the VideoConfig.
 */
public class ConfigRequest extends BaseRequest<AppConfig> {

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getConfigUrl(client.getConfig().getApiKey()));
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<AppConfig> processResponse(Resource<byte[]> restResponse,
                                               NetworkStatus.Request request,
                                               CameraPlusClient client) {
        GenericResponse<List<ConfigResponseItem>> genericResponse = client.convertToGenericResponse(
                restResponse, new TypeToken<GenericResponse<List<ConfigResponseItem>>>() { });
        // The parsed response must not be null, since getItems is called on it right after.
        client.processGenericResponse(genericResponse, restResponse, request, false);
        // The list comes in items; data is read when items is absent.
        List<ConfigResponseItem> items = genericResponse.getItems() != null ? genericResponse.getItems() : genericResponse.getData();
        // Success here depends on the transport status, not on the body code. An empty item list
        // still succeeds and yields a default AppConfig.
        if (restResponse.getStatus() == Resource.Status.SUCCESS && items != null) {
            AppConfig config = new AppConfig();
            for (ConfigResponseItem item : items) {
                // Null entries and entries without a code are skipped rather than failing the
                // whole config.
                if (item == null || item.getParamCode() == null) continue;
                // Video-type items go only to the VideoConfig, even when their code matches one of
                // the cases below.
                if (AppConfig.VIDEO_PARAM_TYPE.equals(item.getParamType())) {
                    config.getVideoConfig().setConfigItem(item);
                    continue;
                }
                // Unknown codes are ignored; when a code repeats, the last item wins.
                switch (item.getParamCode()) {
                    case AppConfig.CF_KEYPAIR_ID_CODE:
                        config.setCloudFrontKeypairId(item.getParamValue());
                        break;
                    case AppConfig.CF_DOMAIN_CODE:
                        config.setCloudFrontDomain(item.getParamValue());
                        break;
                    case AppConfig.CF_PK_CODE:
                        config.setCloudFrontPK(item.getParamValue());
                        break;
                    case AppConfig.TIME_TRAVEL_DEFAULT_CODE:
                        // parseBoolean ignores case, so "TRUE" and "1" both enable the setting,
                        // while "yes" or null leave it off.
                        config.setTimeTravelDefaultEnabled(Boolean.parseBoolean(item.getParamValue())
                                || "1".equals(item.getParamValue()));
                        break;
                }
            }
            return Resource.createSuccess(config, genericResponse.getCode());
        }
        return Resource.createError(genericResponse.getCode(), genericResponse.getMessage(), null);
    }
}
