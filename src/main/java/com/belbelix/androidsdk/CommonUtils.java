/*
 * Shared network and URL helpers. executor runs the blocking work and mainHandler brings results
 * back to the UI thread. get performs a GET that fails on any status other than 200, trackUrls
 * fires GETs at tracking URLs after replacing their macros, and openUrl starts a viewer activity
 * and tracks the click only when one was found. toList turns a JSON array into strings.
 */
package com.belbelix.androidsdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommonUtils {

    // network work runs here, its results are posted to mainHandler
    static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * GET of a URL; an answer other than 200 throws.
     */
    static byte[] get(String url) throws IOException {
        // No timeouts are set here, so connecting and reading use HttpURLConnection's defaults.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until the stream reports its end; the whole body is held in memory.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // disconnect runs after success and after the status error alike.
            connection.disconnect();
        }
    }

    static String fillMacros(String url, Map<String, String> macros) {
        if (macros != null) {
            for (Map.Entry<String, String> macro : macros.entrySet()) {
                // Plain text replacement in map order: every occurrence of each key is replaced,
                // and a later macro also sees text produced by an earlier one.
                url = url.replace(macro.getKey(), macro.getValue());
            }
        }
        return url;
    }

    /**
     * Calls each URL, its macros replaced, off the main thread.
     */
    public static void trackUrls(List<String> urls, Map<String, String> macros, final String event) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            // Each URL becomes its own task; failures are only logged, so one failed URL does not
            // stop the others and the caller gets no result.
            final String trackingUrl = fillMacros(url, macros);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        get(trackingUrl);
                    } catch (IOException e) {
                        BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Failed to track " + event, e);
                    }
                }
            });
        }
    }

    /**
     * @return true when the URL was opened in a viewer; then the click tracking URLs are called
     */
    public static boolean openUrl(Context context, String url, List<String> clickTrackingUrls,
                                  Map<String, String> clickData, Map<String, String> trackingData) {
        // A missing context or an empty URL returns false, and nothing is tracked.
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fillMacros(url, clickData)));
            // NEW_TASK lets a context that is not an activity, such as an application context,
            // start the viewer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "No app opens " + url, e);
            return false;
        }
        trackUrls(clickTrackingUrls, trackingData, "click");
        return true;
    }

    static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // optString turns a non-string entry into its text, and a null array gives an empty
            // list.
            list.add(array.optString(i));
        }
        return list;
    }
}
