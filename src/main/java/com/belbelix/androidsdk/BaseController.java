/*
 * Base for ad controllers: it starts AdRequests for its placement, receives their results and
 * reports them to the listener, and tracks the views that show ads. A registered view gets a click
 * listener that opens the ad and an ImpressionCheck that polls its visibility on the main thread
 * until the subclass's threshold is met, then calls the impression URLs once. Video views are kept
 * per VideoModel, so a finished download can be bound to the right view. The activity is held
 * weakly; once it is gone, requests stop and clicks open nothing.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.androidsdk.ui.AdChoicesView;
import com.inappertising.ads.ad.models.Ad;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Requests the ads of a placement and tracks the views that show them.
 */
public abstract class BaseController<T extends AdControllerListener> {

    // how often a registered view is checked for visibility, in ms
    static final int VISIBILITY_CHECK_INTERVAL = 250;

    /**
     * Weak, so a controller kept beyond its activity does not keep the activity alive; it is read
     * with get() at each use.
     */
    WeakReference<Context> contextRef;
    String apiKey;
    String placement;
    // asked with the same request when the answer for placement holds no ads
    String secondPlacement;
    /**
     * When false, requestAds sends nothing; views that are already registered keep working.
     */
    boolean adsEnabled = true;
    private T listener;

    // views registered for clicks and impressions, with the ad each one shows
    final WeakHashMap<View, BaseModel> registeredViews = new WeakHashMap<>();
    /**
     * Keyed by VideoModel, with weak values so a discarded view can be collected; registering a
     * model again replaces its earlier view.
     */
    final HashMap<VideoModel, WeakReference<VideoView>> videoViews = new HashMap<>();

    public BaseController(Activity activity, T listener, String apiKey, String placement) {
        this(activity, listener, apiKey, placement, null);
    }

    public BaseController(Activity activity, T listener, String apiKey, String placement,
                          String secondPlacement) {
        contextRef = new WeakReference<Context>(activity);
        this.listener = listener;
        this.apiKey = apiKey;
        this.placement = placement;
        this.secondPlacement = secondPlacement;
    }

    /**
     * Nothing is requested while ads are disabled, for a count below one, or once the activity is
     * gone; otherwise the request runs on the shared executor and answers through onAdsLoaded or
     * onAdsFailed on the main thread.
     */
    void requestAds(int count, boolean first) {
        Context context = contextRef.get();
        if (!adsEnabled || count < 1 || context == null) {
            return;
        }
        CommonUtils.executor.execute(new AdRequest(this, context, count, first));
    }

    /**
     * The base handling only reports NO_FILL when the answer held no ads; newAds is left to
     * subclasses.
     */
    void onAdsLoaded(boolean success, List<BaseModel> newAds) {
        if (!success && listener != null) {
            listener.onAdFailed(AdError.NO_FILL);
        }
    }

    void onAdsFailed(AdRequest request, AdError error, Exception e) {
        BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Failed to load ads", e,
                "placement", placement, "error", error.name());
        if (listener != null) {
            listener.onAdFailed(error);
        }
    }

    public abstract VisibilityThreshold getVisibilityThreshold();

    /**
     * @return true when the ad's click URL was opened
     */
    boolean handleAdClick(BaseModel model, View view, boolean itemClicked, Ad adModel) {
        // The listener hears of the click whether or not a viewer opened the URL; click tracking
        // runs only when one did.
        boolean opened = CommonUtils.openUrl(contextRef.get(), model.clickUrl,
                model.clickTrackingUrls, null, null);
        if (listener != null) {
            listener.onAdClicked();
        }
        return opened;
    }

    boolean displayAd() {
        return true;
    }

    public void loadAd() {
        requestAds(1, true);
    }

    public void destroy() {
        registeredViews.clear();
        videoViews.clear();
    }

    /**
     * A click on the view opens the ad; its impression counts once the view stayed visible enough.
     */
    void registerView(final View view, final BaseModel model) {
        // a view bound again to the same ad keeps its running check
        boolean newAd = registeredViews.put(view, model) != model;
        // The click listener is replaced on every registration, so a click always opens the latest
        // ad bound to the view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAdClick(model, view, true, null);
            }
        });
        // A view rebound to the same ad, or an ad whose impression was already tracked, starts no
        // second check.
        if (newAd && !model.impressionTracked) {
            CommonUtils.mainHandler.post(new ImpressionCheck(view, model, getVisibilityThreshold()));
        }
    }

    /**
     * Polls one view for one ad every VISIBILITY_CHECK_INTERVAL ms on the main thread;
     * visibleSince holds the start of the current unbroken visible stretch, or -1 while the view
     * is not visible enough.
     */
    class ImpressionCheck implements Runnable {
        final View view;
        final BaseModel model;
        final VisibilityThreshold threshold;
        long visibleSince = -1;

        ImpressionCheck(View view, BaseModel model, VisibilityThreshold threshold) {
            this.view = view;
            this.model = model;
            this.threshold = threshold;
        }

        @Override
        public void run() {
            // stops once tracked, or when the view shows another ad or was released
            if (model.impressionTracked || registeredViews.get(view) != model) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            Rect visible = new Rect();
            // Kept as a long, so the area and the percentage products below cannot overflow int.
            long area = (long) view.getWidth() * view.getHeight();
            // A 200x100 view with a percentage of 50 needs 100 times the visible area to reach 50
            // times 20000, that is at least 10000 visible pixels, such as 200x50.
            if (!view.isShown() || area == 0 || !view.getGlobalVisibleRect(visible)
                    || 100L * visible.width() * visible.height() < threshold.percentage * area) {
                visibleSince = -1;
            } else if (visibleSince < 0) {
                visibleSince = now;
            }
            // With minTime 1000 and checks every 250 ms, the first visible check sets visibleSince
            // and the impression fires on the check about 1000 ms later; any check that fails in
            // between restarts the count.
            if (visibleSince >= 0 && now - visibleSince >= threshold.minTime) {
                model.impressionTracked = true;
                CommonUtils.trackUrls(model.impressionUrls, null, "impression");
                return;
            }
            // Reposts itself; the chain ends only through the returns above.
            CommonUtils.mainHandler.postDelayed(this, VISIBILITY_CHECK_INTERVAL);
        }
    }

    void registerVideoView(VideoView view, VideoModel model) {
        videoViews.put(model, new WeakReference<>(view));
    }

    /**
     * The model's video was downloaded: bind it again to its view, so it plays.
     */
    void onVideoReady(VideoModel model) {
        // Nothing happens when the model has no registered view or its view was collected.
        WeakReference<VideoView> view = videoViews.get(model);
        if (view != null && view.get() != null) {
            view.get().bindModel(model);
        }
    }

    void onVideoCompleted(BaseModel model) {
        BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "Funnel|videoCompleted", null,
                "placement", placement, "model", model.getId());
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    public void trackEvent(Boolean impressed, String url) {
        // A null impressed counts as false.
        if (Boolean.TRUE.equals(impressed)) {
            CommonUtils.trackUrls(Collections.singletonList(url), null, "event");
        }
    }

    public T getListener() {
        return listener;
    }

    public void setListener(T listener) {
        this.listener = listener;
    }

    void bindMedia(BaseModel model, ImageView image, VideoView video, View videoOnly) {
        // Video and videoOnly views are shown only for video ads, while the image is loaded for
        // every ad.
        int videoVisibility = model.isVideo() ? View.VISIBLE : View.GONE;
        if (image != null) {
            ImageLoader.load(model.getImage().getUrl(), image);
        }
        if (video != null) {
            video.setVisibility(videoVisibility);
            // A new VideoEventListener is set on every bind, built with the activity if it is
            // still alive.
            video.setListener(new VideoEventListener(contextRef.get(), this));
            video.bindModel(model.getVideoModel());
        }
        if (videoOnly != null) {
            videoOnly.setVisibility(videoVisibility);
        }
    }

    void bindAdChoices(AdChoicesView view, final JSONObject adChoices) {
        // Hidden when the ad sends no adChoices; otherwise its icon is loaded, and a click opens
        // its click URL without tracking.
        view.setVisibility(adChoices == null ? View.GONE : View.VISIBLE);
        if (adChoices != null) {
            ImageLoader.load(adChoices.optString("icon"), view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.openUrl(v.getContext(), adChoices.optString("click"), null, null, null);
                }
            });
        }
    }

    /**
     * @param ids view ids by name; the text views named like the ad's extras show them
     */
    void bindExtras(View itemView, HashMap<String, Integer> ids, Map<String, String> extras) {
        // Without an id map no extras are shown; an extra whose name has no id, or whose view is
        // not a TextView, is skipped.
        if (ids == null) {
            return;
        }
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            Integer id = ids.get(extra.getKey());
            View view = id == null ? null : itemView.findViewById(id);
            if (view instanceof TextView) {
                ((TextView) view).setText(extra.getValue());
            }
        }
    }
}
