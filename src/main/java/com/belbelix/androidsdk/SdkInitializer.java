/*
 * Stores and reads one JSON layout per placement name in a private SharedPreferences file, through
 * a single shared instance. setLayout writes the layout as a string and getLayout parses it back,
 * so a layout outlives the process and is returned only after one has been written for that
 * placement.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the dynamic layout of each placement in the app's SharedPreferences.
 */
public class SdkInitializer {

    static final SdkInitializer instance = new SdkInitializer();

    public static SdkInitializer getInstance() {
        return instance;
    }

    SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("belbelix_layouts", Context.MODE_PRIVATE);
    }

    /**
     * @return the placement's layout, null when none was received
     */
    public JSONObject getLayout(Context context, String placement) {
        // Keyed by the placement name itself; a placement with nothing stored gives null.
        String layout = preferences(context).getString(placement, null);
        try {
            return layout == null ? null : new JSONObject(layout);
        } catch (JSONException e) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Invalid layout of " + placement, e);
            return null;
        }
    }

    void setLayout(Context context, String placement, JSONObject layout) {
        // A null layout leaves any earlier one in place rather than removing it.
        if (layout != null) {
            // apply() writes to disk in the background, but the new value is visible to getLayout
            // at once.
            preferences(context).edit().putString(placement, layout.toString()).apply();
        }
    }
}
