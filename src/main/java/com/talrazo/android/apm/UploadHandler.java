/*
 * Collects finished transactions and posts them in batches from a background thread of their own.
 * The constructor starts that thread, binds the handler to its looper and schedules the first
 * interval tick. Each tick re-arms itself after its upload, so ticks repeat for the handler's
 * life. Messages are handled one at a time on that thread, so additions and uploads sent as
 * messages do not overlap.
 */
package com.talrazo.android.apm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs on its own thread. Message 1 queues a stopped Transaction; message 2 and every interval
 * send the queued transactions to the collector as one JSON POST:
 * {"appKey":…,"package":…,"transactions":[{"name":…,"duration":ms,"components":[{"type":…,"duration":ms}]}]}.
 * A failed upload keeps the transactions for the next one.
 */
public class UploadHandler extends Handler {
    /**
     * MSG_ADD expects a Transaction in msg.obj.
     */
    public static final int MSG_ADD = 1;
    public static final int MSG_FLUSH = 2;
    public static final int MSG_INTERVAL = 3;

    public final String appKey;
    public final String packageName;
    public final URL serverUrl;
    public final long intervalMs;
    /**
     * Holds transactions that the collector has not yet accepted.
     */
    public final List<Transaction> queue = new ArrayList<>();

    public UploadHandler(Context appCtx, String appKey, long intervalSec, String serverUrl) throws MalformedURLException {
        super(startThread());
        this.appKey = appKey;
        this.packageName = appCtx.getPackageName();
        this.serverUrl = new URL(serverUrl);
        // Seconds become milliseconds, so 60 becomes 60000.
        this.intervalMs = intervalSec * 1000L;
        sendEmptyMessageDelayed(MSG_INTERVAL, intervalMs);
    }

    /**
     * Static so it can run inside the super(...) call, before any field is set. getLooper blocks
     * until the new thread has prepared its looper.
     */
    public static Looper startThread() {
        HandlerThread thread = new HandlerThread("apm-upload");
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ADD:
                queue.add((Transaction) msg.obj);
                break;
            case MSG_FLUSH:
                upload();
                break;
            case MSG_INTERVAL:
                upload();
                // Re-armed after the upload finishes, so the next tick counts from the end of this
                // one rather than from a fixed schedule.
                sendEmptyMessageDelayed(MSG_INTERVAL, intervalMs);
                break;
        }
    }

    public void upload() {
        // An empty queue means no request is made at all.
        if (queue.isEmpty()) return;
        // A snapshot of the queue, and on success only these entries are removed.
        List<Transaction> batch = new ArrayList<>(queue);
        HttpURLConnection connection = null;
        try {
            byte[] body = toJson(batch).toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) serverUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // 10 s to connect and 10 s per read, so a stalled collector holds up this thread and
            // its pending messages for a bounded time.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299 leaves the batch queued, and so do the exceptions caught
            // below.
            if (status >= 200 && status < 300) {
                queue.removeAll(batch);
            }
        } catch (IOException | JSONException e) {
            // Kept for the next upload.
        } finally {
            // The connection is released whether or not the upload succeeded.
            if (connection != null) connection.disconnect();
        }
    }

    public JSONObject toJson(List<Transaction> transactions) throws JSONException {
        JSONArray list = new JSONArray();
        for (Transaction transaction : transactions) {
            JSONArray components = new JSONArray();
            for (Component component : transaction.getComponents()) {
                components.put(new JSONObject()
                        .put("type", component.getType())
                        .put("duration", component.getDuration()));
            }
            list.put(new JSONObject()
                    .put("name", transaction.getName())
                    .put("duration", transaction.getDuration())
                    .put("components", components));
        }
        return new JSONObject()
                .put("appKey", appKey)
                .put("package", packageName)
                .put("transactions", list);
    }
}
