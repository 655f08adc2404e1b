/*
 * Performs one blocking HTTP GET per call and buffers the whole response in memory before decoding
 * it.
 */
package com.raltalix.networkrefresher.Network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler {

    private static final String TAG = HttpHandler.class.getSimpleName();

    /**
     * GETs the URL and returns the response body, or null when the call fails.
     */
    public String makeServiceCall(String reqUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("GET");
            // For error statuses such as 404, HttpURLConnection.getInputStream throws, so the
            // catch below turns those into null as well.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, and only the n bytes filled on each pass
            // are copied.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "makeServiceCall: " + e);
            return null;
        } finally {
            // conn stays null when the URL is malformed or openConnection throws, so only a
            // connection that was created is disconnected.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
