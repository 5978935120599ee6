/*
 * Sends REST requests through one Volley queue and turns each outcome into a Resource passed to
 * the caller's listener. process builds a Volley request whose overrides take the body, content
 * type, headers, caching and retry settings from the RestRequest, and move its status to RUNNING
 * and then DONE. uploadFile sends a file's bytes with PUT. Both map Volley errors to error
 * Resources carrying the HTTP status, "0", or the no-connection code.
 */
package com.pelvovel.cameraplus.sdk.api.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.pelvovel.cameraplus.sdk.api.RestClient;
import com.pelvovel.cameraplus.sdk.api.RestRequest;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

import timber.log.Timber;

public class VolleyRestClient implements RestClient {
    /**
     * Created once per client, so every request from process and uploadFile shares the same worker
     * threads and cache.
     */
    public RequestQueue requestQueue;

    public VolleyRestClient(Context context) {
        this.requestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void process(RestRequest request, Resource.Listener<byte[]> listener) {
        // Only GET is kept as is; every other RestRequest method is sent as POST.
        int method = request.getMethod() == RestRequest.Method.GET ? Request.Method.GET : Request.Method.POST;

        Request<byte[]> byteRequest = new Request<byte[]>(method, request.getUrl(), error -> {
            Resource<byte[]> resource;
            // Branch order sets the code: a no-connection error gets its own code, a server reply
            // passes its status and body, and anything else falls back to code "0".
            if (error instanceof NoConnectionError) {
                String code = Resource.NO_CONNECTION_CODE;
                String message = "No connection";
                resource = Resource.createError(code, message, null);
            }
            else if (error != null && error.networkResponse != null) {
                resource = Resource.createError(Integer.toString(error.networkResponse.statusCode), "General error", error.networkResponse.data);
            }
            else {
                String code = "0";
                String message = "General error. No status code available.";
                resource = Resource.createError(code, message, null);
            }
            listener.onUpdate(resource);
        }) {
            // Starts at "200" and is overwritten with the real status in parseNetworkResponse,
            // which Volley runs before deliverResponse reads it.
            public String code = "200";

            @Override
            public void deliverResponse(byte[] response) {
                // Volley delivers on the main thread, so the listener is told here only when the
                // request asks for that. Otherwise parseNetworkResponse has already told it on the
                // worker thread, so just one of the two paths notifies.
                if (request.isDeliverResponseOnMainThread()) {
                    request.setStatus(RestRequest.Status.DONE);
                    listener.onUpdate(Resource.createSuccess(response, code));
                }
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The string is encoded with the platform default charset.
                if (request.getBody() != null) return request.getBody().getBytes();
                else return super.getBody();
            }

            @Override
            public String getBodyContentType() {
                if (request.getContentType() != null) return request.getContentType();
                else return super.getBodyContentType();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it performs the network call, so this marks the
                // request RUNNING at send time, and again on each retry.
                request.setStatus(RestRequest.Status.RUNNING);
                if (request.getHeaders() != null) return request.getHeaders();
                else return super.getHeaders();
            }

            @Override
            public Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                code = String.valueOf(response.statusCode);
                if (!request.isDeliverResponseOnMainThread()) {
                    request.setStatus(RestRequest.Status.DONE);
                    listener.onUpdate(Resource.createSuccess(response.data, code));
                }
                // Cache headers are parsed so that, when caching is enabled, Volley can store and
                // reuse the body.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        byteRequest.setShouldCache(request.isEnableCaching());
        // With a backoff multiplier of 1, each retry doubles the timeout. For example, 5000 ms and
        // 2 retries give attempts of 5000, 10000 and 20000 ms.
        byteRequest.setRetryPolicy(new DefaultRetryPolicy(request.getTimeout(), request.getRetries(), 1f));
        requestQueue.add(byteRequest);
    }

    @Override
    public void uploadFile(String url, File file, Map<String, String> headers, String contentType, Resource.Listener<byte[]> listener) {
        if (file.exists()) {
            // Unlike process, a null error or a timeout is also reported as no connection.
            Request<byte[]> byteRequest = new Request<byte[]>(Request.Method.PUT, url, error -> {
                Resource<byte[]> resource;
                if (error == null || error instanceof NoConnectionError || error instanceof TimeoutError) {
                    String code = Resource.NO_CONNECTION_CODE;
                    String message = "No connection";
                    resource = Resource.createError(code, message, null);
                }
                else if (error.networkResponse != null) {
                    resource = Resource.createError(Integer.toString(error.networkResponse.statusCode), "General error", error.networkResponse.data);
                }
                else {
                    String code = "0";
                    String message = "General error. No status code available.";
                    resource = Resource.createError(code, message, null);
                }
                listener.onUpdate(resource);
            }) {
                @Override
                public void deliverResponse(byte[] response) {
                    // Success is always reported as "200"; the real status code is not read.
                    listener.onUpdate(Resource.createSuccess(response, "200"));
                }

                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return contentType;
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    byte[] b = null;
                    try {
                        // The whole file is read into memory each time Volley asks for the body.
                        RandomAccessFile f = new RandomAccessFile(file, "r");
                        try {
                            // Get and check length
                            long longLength = f.length();
                            // A length above Integer.MAX_VALUE changes under the cast. For
                            // example, exactly 2^31 bytes becomes -2147483648, so the mismatch is
                            // caught.
                            int length = (int) longLength;
                            if (length != longLength) {
                                throw new IOException("File size >= 2 GB");
                            }
                            // Read file and return data
                            b = new byte[length];
                            f.readFully(b);
                        } catch (IOException e) {
                            Timber.e(e);
                            // A read error fails the upload instead of sending an empty body.
                            throw new AuthFailureError("Could not read " + file.getPath(), e);
                        } finally {
                            try {
                                f.close();
                            } catch (IOException e) {
                                Timber.e(e);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // AuthFailureError is the only checked exception getBody may throw, and
                        // Volley passes it on to the error listener above.
                        throw new AuthFailureError("Could not open " + file.getPath(), e);
                    }
                    return b;
                }

                @Override
                public Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                    return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
                }
            };
            requestQueue.add(byteRequest);
        }
        else {
            // No request is queued; the listener is called at once on the caller's thread with a
            // 404 error.
            Resource<byte[]> resource = Resource.createError("404", "File does not exist.", null);
            listener.onUpdate(resource);
        }
    }
}
