/*
 * Keeps one AppConfig in memory, backed by config.json in the /config folder that FileDao manages.
 * getConfigCache fills the cache from the file on first use and falls back to defaults. loadConfig
 * asks the server through CameraPlusClient, copies only the time-travel flag into the cached
 * object, rewrites the whole cached object to the file, then passes the server resource to the
 * listener.
 */
package com.pelvovel.cameraplus.sdk.config;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.ConfigRequest;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import timber.log.Timber;

public class ConfigLoader {
    public static final String PATH = "/config";
    public static final String FILENAME = "config.json";
    public FileDao dao;
    public CameraPlusClient client;
    /**
     * Null until the first getConfigCache call. After that it stays non-null for the life of this
     * loader.
     */
    public AppConfig configCache;
    public Gson gson;

    public ConfigLoader(Context context, CameraPlusClient client) {
        this.client = client;
        this.configCache = null;
        dao = new FileDao(context, PATH);
        gson = new Gson();
    }

    /**
     * Reads config.json at most once per successful parse and never returns null. A missing file,
     * a read failure, corrupt JSON, or a file that parses to null all end in a fresh AppConfig
     * with default values.
     */
    public AppConfig getConfigCache() {
        if(configCache == null) {
            File file = dao.getFile(FILENAME);
            if (file != null) {
                // The try-with-resources block closes the reader even when Gson throws.
                try (FileReader reader = new FileReader(file)) {
                    configCache = gson.fromJson(reader, AppConfig.class);
                } catch (IOException | JsonParseException e) {
                    // The error is logged and swallowed. configCache stays null, so the default
                    // object below fills the cache and this loader does not read the file again.
                    Timber.e(e);
                }
            }
        }
        if(configCache == null) {
            configCache = new AppConfig();
        }
        return configCache;
    }

    public void loadConfig(@Nullable Resource.Listener<AppConfig> listener) {
        client.processRequest(new ConfigRequest(), resource -> {
            if(resource.getStatus() == Resource.Status.SUCCESS) {
                // Only the time-travel flag is taken from the server. The CloudFront values and
                // videoConfig keep what was loaded from disk. This line relies on getData being
                // non-null whenever the status is SUCCESS.
                getConfigCache().setTimeTravelDefaultEnabled(resource.getData().isTimeTravelDefaultEnabled());
                // configCache is non-null here because getConfigCache has just ensured it.
                String data = gson.toJson(configCache);
               // update file
                dao.saveFile(data.getBytes(), FILENAME);
            }

            // The listener gets the raw server resource rather than the cached object, and it is
            // called on failure too. On failure the file is left untouched.
            if(listener != null) {
                listener.onUpdate(resource);
            }
        });
    }
}
