package com.pelvovel.cameraplus.sdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.Reader;
import java.lang.reflect.Type;

import timber.log.Timber;

/**
 * One shared Gson for the SDK.
 */
public class JsonUtil {
    public static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    // JsonSyntaxException escapes to the caller.
    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    // Returns null when the content cannot be read or parsed.
    public static <T> T fromJson(Reader reader, Class<T> type) {
        try {
            return gson.fromJson(reader, type);
        } catch (JsonParseException e) {
            Timber.e(e);
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
