/*
 * Holds one ad parsed from an entry of the server's "ads" array. The constructor reads every field
 * with opt calls, so a missing key gives an empty string, an empty list or null rather than an
 * exception. A "video" object also creates a VideoModel that is handed this ad. impressionTracked
 * is the only non-final field and is shared with the controller's impression checks.
 */
package com.belbelix.androidsdk;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One ad of the server's answer.
 */
public class BaseModel {

    public static class Image {
        final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    final String id;
    final String title;
    final String description;
    final String ctaText;
    final Image icon;
    final Image image;
    final String ratingUrl;
    final String clickUrl;
    final List<String> clickTrackingUrls;
    final List<String> impressionUrls;
    final JSONObject adChoices;
    /**
     * Filled once in the constructor; getExtras hands out this same map.
     */
    final HashMap<String, String> extras = new HashMap<>();
    final VideoModel videoModel;

    // set once the impression URLs were called
    boolean impressionTracked;

    BaseModel(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("description");
        ctaText = json.optString("cta");
        // An absent icon or image still gives an Image whose URL is empty, which ImageLoader
        // reports as a failed load.
        icon = new Image(json.optString("icon"));
        image = new Image(json.optString("image"));
        ratingUrl = json.optString("rating");
        clickUrl = json.optString("click");
        clickTrackingUrls = CommonUtils.toList(json.optJSONArray("clickTracking"));
        impressionUrls = CommonUtils.toList(json.optJSONArray("impressions"));
        adChoices = json.optJSONObject("adChoices");
        JSONObject extraValues = json.optJSONObject("extras");
        // Each value of "extras" is read with optString, so numbers and booleans arrive in their
        // text form.
        for (Iterator<String> keys = extraValues == null ? null : extraValues.keys();
             keys != null && keys.hasNext(); ) {
            String key = keys.next();
            extras.put(key, extraValues.optString(key));
        }
        JSONObject video = json.optJSONObject("video");
        // isVideo depends only on whether this is set.
        videoModel = video == null ? null : new VideoModel(video, this);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCtaText() {
        return ctaText;
    }

    public Image getIcon() {
        return icon;
    }

    public Image getImage() {
        return image;
    }

    public String getRatingUrl() {
        return ratingUrl;
    }

    public JSONObject getAdChoices() {
        return adChoices;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public boolean isVideo() {
        return videoModel != null;
    }

    public VideoModel getVideoModel() {
        return videoModel;
    }
}
