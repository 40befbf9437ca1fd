/*
 * Holds one video ad parsed from JSON: its media URL, click target, impression, click and error
 * tracking lists, plus tracking URLs keyed by event name and by second. It also carries mutable
 * playback state, the downloaded file, the playhead in ms and a completed flag. VideoDownloadTask
 * fills the file, VideoView updates the playhead, and getTrackingData turns the playhead into the
 * macro value.
 */
package com.belbelix.androidsdk;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The video of an ad, with its tracking URLs and its playback state.
 */
public class VideoModel {

    final String url;
    final List<String> impressionUrls;
    final String clickThroughUrl;
    final List<String> clickTrackingUrls;
    final List<String> errorUrls;
    final JSONObject events;
    final JSONObject progress;
    final BaseModel adModel;

    // the downloaded video, null until VideoDownloadTask has fetched it
    File file;
    // play position in ms
    int playhead;
    boolean completed;

    VideoModel(JSONObject json, BaseModel adModel) {
        this.adModel = adModel;
        url = json.optString("url");
        impressionUrls = CommonUtils.toList(json.optJSONArray("impressions"));
        clickThroughUrl = json.optString("clickThrough");
        clickTrackingUrls = CommonUtils.toList(json.optJSONArray("clickTracking"));
        errorUrls = CommonUtils.toList(json.optJSONArray("errors"));
        // A missing key gives an empty object, so getEventUrl and getProgressUrl can look things
        // up without checking for null.
        events = json.has("events") ? json.optJSONObject("events") : new JSONObject();
        progress = json.has("progress") ? json.optJSONObject("progress") : new JSONObject();
    }

    /**
     * Macros of the tracking URLs: [CONTENTPLAYHEAD] is the play position as HH:MM:SS.mmm.
     */
    public Map<String, String> getTrackingData() {
        Map<String, String> data = new HashMap<>();
        // Locale.US keeps the digits ASCII; for example a playhead of 3723004 ms gives 1 h, 62 %
        // 60 = 2 min, 3723 % 60 = 3 s and 4 ms, so "01:02:03.004", and 2500 ms gives
        // "00:00:02.500".
        data.put("[CONTENTPLAYHEAD]", String.format(Locale.US, "%02d:%02d:%02d.%03d",
                playhead / 3600000, playhead / 60000 % 60, playhead / 1000 % 60, playhead % 1000));
        return data;
    }

    public Map<String, String> getClickData() {
        return getTrackingData();
    }

    public List<String> getProgressUrl(int seconds) {
        // Progress URLs are keyed by the whole second as a string, so second 5 reads the array
        // stored under "5".
        return CommonUtils.toList(progress.optJSONArray(Integer.toString(seconds)));
    }

    public List<String> getEventUrl(String event) {
        return CommonUtils.toList(events.optJSONArray(event));
    }

    public void markCompleted() {
        completed = true;
    }

    /**
     * Clears both the position VideoView seeks to on bind and the flag that keeps it from
     * starting, so the next bindModel plays from the beginning.
     */
    public void resetPlayback() {
        playhead = 0;
        completed = false;
    }
}
