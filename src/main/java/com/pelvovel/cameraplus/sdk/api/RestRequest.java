/*
 * Holds the settings of a single HTTP call; request classes fill it in and a RestClient reads it.
 * Every field is public, so the getters and setters are conveniences. contentType, retries and
 * deliverResponseOnMainThread have no setter and are assigned through the field.
 */
package com.pelvovel.cameraplus.sdk.api;

import java.util.Map;

/**
 * Transport-neutral description of an HTTP call. GET unless set otherwise; the status moves from
 * PENDING to RUNNING to DONE and each change is passed to the status listener.
 */
public class RestRequest {
    public static final int DEFAULT_TIMEOUT = 5000;
    public static final int DEFAULT_RETRIES = 2;

    public String url;
    public Method method = Method.GET;
    public String body;
    /**
     * There is no map until one is set, so a transport must accept null headers.
     */
    public Map<String, String> headers;
    public String contentType;
    /**
     * Unless a request overrides them, a transport sees DEFAULT_TIMEOUT and DEFAULT_RETRIES here.
     */
    public int timeout = DEFAULT_TIMEOUT;
    public int retries = DEFAULT_RETRIES;
    public boolean enableCaching;
    public boolean deliverResponseOnMainThread = true;
    public Status status = Status.PENDING;
    public StatusListener statusListener;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getContentType() {
        return contentType;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getRetries() {
        return retries;
    }

    public boolean isEnableCaching() {
        return enableCaching;
    }

    public void setEnableCaching(boolean enableCaching) {
        this.enableCaching = enableCaching;
    }

    public boolean isDeliverResponseOnMainThread() {
        return deliverResponseOnMainThread;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
        // The field is written before the listener runs, so getStatus inside the listener already
        // returns the new value. Notification is synchronous on the calling thread, and a listener
        // set later misses earlier changes.
        if (statusListener != null) statusListener.onStatusChanged(status);
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public enum Method {
        GET,
        POST
    }

    public enum Status {
        PENDING,
        RUNNING,
        DONE
    }

    public interface StatusListener {
        void onStatusChanged(Status status);
    }
}
