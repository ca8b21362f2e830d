/*
 * Runs one GET for `url` and reports the result through `callback`. A 200 response calls
 * `onSuccess` with the still-open connection. Any other status calls `onError` with that status,
 * and a null URL or an IOException gives -1. The callback is set to null after it fires. The
 * `finally` block disconnects after the callback returns, so `onSuccess` must read the body before
 * returning.
 */
package com.jalvedex.cross.net;

import com.jalvedex.cross.utils.CommonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * url request model encapsulating the details handling
 *
 */
public final class UrlFetcher implements Runnable {
    private HttpURLConnection connection = null;
    public URL url;

    /**
     * interface defining method to handle response
     *
     */
    public interface ResponseCallback {
        public void onSuccess(URLConnection response);
        public void onError(int statusCode);
    }
    
    public ResponseCallback callback = null;

    public UrlFetcher(URL url) {
        this.url = url;
    }

    /**
     * Used only as the connect timeout (5 seconds).
     */
    private int timeout = 5 * 1000; // milliseconds

    public void run() {
        try {
            if (url == null && callback != null) {
                callback.onError(-1);
                callback = null;
                return;
            }

            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeout);
            connection.connect();

            final int statusCode = connection.getResponseCode();
            // Only exactly 200 counts as success; any other 2xx status goes to `onError`.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (callback != null) {
                    callback.onSuccess(connection);
                    callback = null;
                }
            } else if (callback != null) {
                callback.onError(statusCode);
                callback = null;
            }
        } catch (final IOException e) {
            if (callback != null) {
                callback.onError(-1);
                callback = null;
            }
            CommonUtils.logError(e, "url connection error of IOException");
        } finally {
            // `connection` stays null if the URL check returned early.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
