/*
 * Runs every BaseRequest. processRequest asks the request for a RestRequest and registers a
 * NetworkStatus entry for its URL. If an API key and secret are set, it sends the request through
 * RestClient, lets the request turn the raw byte resource into a typed result, tells the listener,
 * and finally finishes the network entry. processGenericResponse holds the shared reactions to
 * update codes and failures, and convertToGenericResponse parses JSON envelopes. setConfig swaps
 * the settings and keeps UrlList's base URL in step.
 */
package com.pelvovel.cameraplus.sdk.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.appstate.AppState;
import com.pelvovel.cameraplus.sdk.aws.CloudFrontClient;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class CameraPlusClient {
    /**
     * Header name under which each signed request sends its signature value.
     */
    static public final String SIGNATURE_KEY = "signature";
    /**
     * An envelope with this code makes the update dialog show with true; any other code shows it
     * with false only when an update is available.
     */
    static public final String UPDATE_CODE = "102";
    public ClientConfig config;
    public Context applicationContext;
    public RestClient client;
    public AppInfo appInfo;
    public UrlList urlList;
    public NetworkStatus networkStatus;
    public AppState appState;

    public CameraPlusClient(
            Context context,
            ClientConfig config,
            RestClient client,
            AppInfo appInfo,
            AwsUrlGenerator urlGenerator,
            CloudFrontClient cloudFrontClient,
            NetworkStatus networkStatus,
            AppState appState) {

        // Keeping the application context means the client does not hold a shorter-lived context,
        // such as an Activity, for its own lifetime.
        this.applicationContext = context.getApplicationContext();
        this.config = config;
        this.client = client;
        this.appInfo = appInfo;
        this.networkStatus = networkStatus;
        this.appState = appState;
        this.urlList = new UrlList(config.getBaseUrl(), urlGenerator, cloudFrontClient);
    }

    @NonNull
    public <T> GenericResponse<T> convertToGenericResponse(@NonNull Resource<byte[]> response, TypeToken<GenericResponse<T>> type) {
        GenericResponse<T> output;
        // A null body, or a body that parses to null, falls back to the transport's code and
        // message.
        String responseStr = response.getData() != null ? new String(response.getData()) : null;

        try {
            output = JsonUtil.fromJson(responseStr, type.getType());

            if (output == null) {
                output = new GenericResponse<>(response.getCode(), response.getMessage());
            }

        } catch (JsonSyntaxException e) {
            // Any JSON syntax error becomes a "415" envelope, so the transport's own code and
            // message are lost on this path.
            output = new GenericResponse<>("415", "Invalid JSON");
        }

        return output;
    }

    public Map<String, String> createHeaders(Signature signature) {
        Map<String, String> headers = new HashMap<>();
        headers.put(SIGNATURE_KEY, signature.getValue());
        return headers;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public ClientConfig getConfig() {
        return config;
    }

    public Gson getGson() {
        return JsonUtil.getGson();
    }

    public UrlList getUrlList() {
        return urlList;
    }

    /**
     * Runs the update check only when an envelope with a non-null code is present. A failed
     * transport with the no-connection code always finishes the network request that way, whatever
     * isApiCall says. Other failures are marked as general errors only for API calls.
     */
    public void processGenericResponse(@Nullable GenericResponse baseResponse, Resource<byte[]> response, NetworkStatus.Request networkRequest, boolean isApiCall) {
        if ((baseResponse != null) && (baseResponse.getCode() != null)) {
            if (baseResponse.getCode().equals(UPDATE_CODE)) {
                appState.showUpdateDialog(true);
            } else if (baseResponse.isUpdateAvailable()) {
                appState.showUpdateDialog(false);
            }
        }

        if (response.getStatus() != Resource.Status.SUCCESS) {
            if (response.getCode().equals(Resource.NO_CONNECTION_CODE)) {
                networkRequest.finishWithNoConnection();
            } else if (isApiCall) {
                networkRequest.finishWithGeneralError();
            }
        }
    }

    public <T> void processRequest(@NonNull BaseRequest<T> baseRequest, @Nullable Resource.Listener<T> listener) {
        RestRequest restRequest = baseRequest.createRequest(this);
        NetworkStatus.Request networkRequest = networkStatus.createRequest(restRequest.getUrl());

        // The network entry starts only when the transport reports RUNNING, so a request that
        // never runs is never marked started.
        restRequest.setStatusListener(status -> {
            if (status == RestRequest.Status.RUNNING) {
                networkRequest.start();
            }
        });

        // Both key and secret must be non-null. Otherwise nothing is sent and a "401" error is
        // reported at once, on the caller's thread.
        if ((config.getApiKey() != null) && (config.getApiSecret() != null)) {
            client.process(restRequest, response -> {
                // processResponse runs before the listener, so shared side effects such as the
                // update dialog happen first; finish() always comes last.
                Resource<T> result = baseRequest.processResponse(response, networkRequest, this);
                if (response.getStatus() == Resource.Status.ERROR) {
                    Timber.e("Request failed: {%s, %s, %s}", response.getCode(), response.getMessage(), restRequest.getUrl());
                }
                if (listener != null) listener.onUpdate(result);
                networkRequest.finish();
            });
        } else {
            // The synthetic error still goes through processResponse so shared handling runs. The
            // listener gets a separate new "401" resource, not the typed result.
            baseRequest.processResponse(Resource.createError("401", "No api credentials set", null), networkRequest, this);
            if (listener != null) listener.onUpdate(Resource.createError("401", "No api credentials set", null));
            networkRequest.finish();
        }
    }

    /**
     * The existing UrlList is kept and only its base URL is replaced.
     */
    public void setConfig(ClientConfig config) {
        this.config = config;
        this.urlList.setBaseUrl(config.getBaseUrl());
    }
}
