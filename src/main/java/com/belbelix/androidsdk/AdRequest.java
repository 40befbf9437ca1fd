/*
 * Fetches ads for a controller's placement from the server named in the app manifest and hands the
 * outcome back on the main thread. run builds each URL with getUrl, parses the JSON answer and
 * turns every entry of its "ads" array into a BaseModel. deliver then posts either the error or
 * the parsed answer to the controller. The second placement is asked only when the first one
 * returned no ads, and only the last answer read is kept.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One request to the ad server: the GET runs off the main thread, the answer reaches the
 * controller on the main thread. A second placement is asked when the first answer holds no ads.
 */
public class AdRequest implements Runnable {

    // manifest meta-data with the ad server's address
    static final String SERVER_URL = "com.belbelix.androidsdk.SERVER_URL";

    final BaseController<?> controller;
    final Context context;
    final int count;
    final boolean first;

    AdRequest(BaseController<?> controller, Context context, int count, boolean first) {
        this.controller = controller;
        // The application context is kept, so a request that outlives the call does not hold the
        // activity.
        this.context = context.getApplicationContext();
        this.count = count;
        this.first = first;
    }

    /**
     * Reads the server base from the manifest meta-data on every call, then adds an "ads" path
     * segment and the key, placement, count and first parameters, each encoded by Uri.Builder.
     */
    String getUrl(String placement) throws PackageManager.NameNotFoundException {
        String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString(SERVER_URL);
        return Uri.parse(server).buildUpon().appendPath("ads")
                .appendQueryParameter("key", controller.apiKey)
                .appendQueryParameter("placement", placement)
                .appendQueryParameter("count", Integer.toString(count))
                .appendQueryParameter("first", Boolean.toString(first))
                .build().toString();
    }

    @Override
    public void run() {
        try {
            JSONObject answer = null;
            List<BaseModel> ads = new ArrayList<>();
            // With placement "a" and secondPlacement "b": if "a" yields two ads, "b" is skipped
            // because ads is no longer empty; if "a" yields none, "b" is asked and its answer
            // replaces the stored one.
            for (String placement : new String[]{controller.placement, controller.secondPlacement}) {
                if (placement == null || !ads.isEmpty()) {
                    continue;
                }
                answer = new JSONObject(new String(CommonUtils.get(getUrl(placement)), "UTF-8"));
                JSONArray items = answer.optJSONArray("ads");
                for (int i = 0; items != null && i < items.length(); i++) {
                    ads.add(new BaseModel(items.getJSONObject(i)));
                }
            }
            deliver(answer, ads, null, null);
        } catch (JSONException e) {
            deliver(null, null, AdError.INVALID_RESPONSE, e);
        } catch (Exception e) {
            deliver(null, null, AdError.NETWORK_ERROR, e);
        }
    }

    /**
     * On the main thread: stores the answer's config and layout, then tells the controller.
     */
    void deliver(final JSONObject answer, final List<BaseModel> ads, final AdError error,
                 final Exception exception) {
        CommonUtils.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    controller.onAdsFailed(AdRequest.this, error, exception);
                    return;
                }
                // Config and layout are stored before the controller hears of the ads, so its
                // handling can read the new settings; the layout is filed under the first
                // placement even when the second placement supplied the ads.
                DynamicConfiguration.update(answer.optJSONObject("config"));
                SdkInitializer.getInstance().setLayout(context, controller.placement,
                        answer.optJSONObject("layout"));
                controller.onAdsLoaded(!ads.isEmpty(), ads);
            }
        });
    }
}
