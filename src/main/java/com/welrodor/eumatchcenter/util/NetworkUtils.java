/*
 * Gives the API base address from the "settings" preferences, tells whether a connected network
 * exists, and fetches URLs with plain GETs through open, which sets a 10 s connect and read
 * timeout. downloadBitmap reports any failure by throwing IOException, while downloadString
 * catches it and returns null, so callers must handle the two differently. Both close the body
 * stream and disconnect in finally blocks, whether the request succeeds or not.
 */
package com.welrodor.eumatchcenter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Network state, plain GET downloads and the base address of the app's API.
 */
public class NetworkUtils {

    /** Milliseconds, the same timeout the app's other requests use. */
    private static final int TIMEOUT = 10000;

    /**
     * The API's base address, ending with '/'. Request URLs are this plus the path, for example
     * getApiUrl(context) + "country?api_key=" + key.
     */
    public static String getApiUrl(Context context) {
        // A stored "api_url" overrides the built-in default; the tests write the stub server's
        // address here.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("api_url", "https://matchdata.example/api/v1/");
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Throws when the server does not answer 200 or the body is not an image.
     */
    public static Bitmap downloadBitmap(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for bytes it cannot decode, and the next lines turn
                // that into an IOException.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Not an image: " + url);
                }
                return bitmap;
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The body as UTF-8 text, or null when the server does not answer 200 or the request fails.
     */
    public static String downloadString(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A network error and a non-200 answer both give null, so callers cannot tell them
            // apart.
            return null;
        } finally {
            // connection stays null when open throws, for example on a malformed URL.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        // openConnection does not connect yet; the first getResponseCode call sends the request,
        // after the timeouts below are set.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }
}
