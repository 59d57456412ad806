/*
 * Checks connectivity and makes blocking HTTP calls that all go through one request method. post
 * and getWithParams both build a query string with encode: post sends it as the request body, and
 * getWithParams appends it to the URL. Every call uses ApiClient.TIMEOUT_MS for both connecting
 * and reading, and reads the whole reply as UTF-8 text. Any exception becomes an empty string, so
 * callers never see an exception or a null.
 */
package com.torvavel.kahani.data.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Connection checks and plain HTTP calls. Every request returns the response body, or "" on any
 * failure, which ApiClient reports as 410.
 */
public class NetworkUtils {
    Context context;

    public NetworkUtils(Context context) {
        this.context = context;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so a null here counts as
        // offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Form-encoded UTF-8 POST.
     */
    public String post(String url, HashMap<String, String> params) {
        return request(url, "POST", encode(params));
    }

    public String get(String url) {
        return request(url, "GET", null);
    }

    public String getWithParams(String url, HashMap<String, String> params) {
        // An existing query is extended rather than restarted. For example, "api?a=1" with b set
        // to "c d" becomes "api?a=1&b=c+d". With an empty map, the URL gains a trailing ? or &.
        return get(url + (url.contains("?") ? "&" : "?") + encode(params));
    }

    private String encode(HashMap<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The & goes only between pairs, so an empty map yields "".
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            // If encoding fails, the pairs appended so far are kept and the rest are dropped.
            e.printStackTrace();
        }
        return body.toString();
    }

    private String request(String url, String method, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(ApiClient.TIMEOUT_MS);
            connection.setReadTimeout(ApiClient.TIMEOUT_MS);
            connection.setRequestMethod(method);
            // A null body marks a GET. post always passes a non-null string, even "" for an empty
            // map, so it still sends a POST with the form content type.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // HttpURLConnection throws here for error statuses such as 404 or 500, so error
            // replies also come back as "".
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                response.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded once at the end, so a multibyte character split across two
            // 4096-byte reads is still decoded correctly.
            return response.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // Runs on both the success and failure paths, so the connection is released either
            // way.
            if (connection != null) connection.disconnect();
        }
    }
}
