package com.pelvovel.goldcamera.http;

import android.os.AsyncTask;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import timber.log.Timber;

public class ConnectionSpeedTask {

    public static String TAG = "ConnectionSpeedTask";
    public String url = "https://www.google.com";
    public int retryCount = 0;
    public ConnectionQuality quality = ConnectionQuality.UNKNOWN;
    public ConnectionClassManager.ConnectionClassStateChangeListener listener;

    public void test() {
        // Resets the retry budget, so each test() call allows up to 10 follow-up downloads.
        retryCount = 0;
        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public ConnectionSpeedTask(String url, ConnectionClassManager.ConnectionClassStateChangeListener listener
    ) {
        if (url != null) {
            this.url = url;
        }
        this.listener = listener;
        ConnectionClassManager.getInstance().register(this.listener);
    }

    public class DownloadTask extends AsyncTask<String, Void, Void> {

        @Override
        public void onPreExecute() {
            DeviceBandwidthSampler.getInstance().startSampling();
        }

        @Override
        public Void doInBackground(String... url) {
            /*Make a connection to url and download its content to sample the bandwidth*/

            try {
                URL probeUrl = new URL(url[0]);
                // Firebase Performance wraps the connection so the request is also recorded there.
                // Caches are turned off so the bytes actually cross the network.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(probeUrl.openConnection());
                connection.setUseCaches(false);
                connection.connect();

                try (InputStream is = connection.getInputStream()){
                    // The body is read and thrown away in 1 KB chunks, because only the transfer
                    // itself matters for sampling.
                    byte[] buffer = new byte[1024];
                    //noinspection StatementWithEmptyBody
                    while (is.read(buffer) != -1) {
                    }
                    return null;
                }
                catch (Exception e) {
                    Timber.e(e);
                    return null;
                }
            }
            catch(Exception e) {
                Timber.e(e);
            }
            return null;

        }

        @Override
        public void onPostExecute(Void result) {
            DeviceBandwidthSampler.getInstance().stopSampling();

            // With retryCount starting at 0, at most 10 further downloads follow the first one
            // while the quality stays UNKNOWN, which makes 11 in total.
            if (quality == ConnectionQuality.UNKNOWN && retryCount < 10) {
                retryCount++;
                // This uses the outer url field and the default serial executor, unlike test().
                new DownloadTask().execute(url);
            }
        }
    }

}
