package com.belbelix.androidsdk;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.inappertising.ads.ad.models.Ad;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TreeMap;

/**
 * internal class which manages the display of the Ad inside a list
 */
public class InstreamController extends BaseController<InstreamItem> {
    /**
     * Upper bound on how many ads one request asks for; set from the dynamic configuration by
     * reloadConfig.
     */
    Integer maxSlots = null;

    /**
     * When the pool holds this many ads or fewer, moveAdFromPoolToList requests more.
     */
    Integer minSlots = null;

    int startPosition = 1;

    // Offset by 1 so frequency "1" means every 1 element
    int frequency = 5;

    /**
     * Amount subtracted from slots after each successful load, e.g. maxSlots 5 and slotsDecrease 2
     * give 3 for the next request.
     */
    Integer slotsDecrease = null;

    Integer slots = null;

    // <Position, Ad> of the ads placed in the list
    TreeMap<Integer, BaseModel> adsByPosition = new TreeMap<>();

    // loaded ads that are not yet placed in the list
    Queue<BaseModel> pool = new LinkedList<BaseModel>();

    AdRenderer renderer = null;

    InstreamAdapterListener listener;

    /**
     * listener is assigned before reloadConfig because reloadConfig may call notifyDataChanged,
     * which goes through listener.
     */
    public InstreamController(Activity activity, String apiKey, String pid, InstreamAdapterListener listener) {
        super(activity, null, apiKey, pid);
        this.listener = listener;

        reloadConfig();
        slots = maxSlots;
    }

    /**
     * Set where the first ad is placed and how many entries lie between two ads.
     * Placed ads are cleared when the resulting start or frequency changes.
     *
     * @param start index at which we want the first ad to be inserted
     * @param freq  number of entries between two ads
     */

    public void setStartAndFrequency(int start, int freq) {
        // A negative start returns before freq is looked at, so both values stay as they were.
        if (start < 0) {
            BelbelixLogger.log(BelbelixLogger.Levels.WARN,
                    "Failed to set starting position: value was negative. The default value " + startPosition
                            + " was used instead");
            return;
        }

        // reloadConfig only sees the values stored here, so the old ones are compared below.
        int oldStart = startPosition;
        int oldFrequency = frequency;
        startPosition = start;

        // A negative freq keeps the frequency, while start is still stored.
        if (freq < 0) {
            BelbelixLogger.log(BelbelixLogger.Levels.WARN,
                    "Failed to set frequency: value was negative. The default value " + frequency + " was used instead");
        } else if (freq == 0) {
            frequency = 0;
        } else {
            // Example: freq 4 stores 5, so the ad positions from start 1 are 1, 6, 11.
            frequency = freq + 1; // Offset by one so "1" really keeps 1
        }
        reloadConfig();
        if (oldStart != startPosition || oldFrequency != frequency) {
            adsByPosition.clear();
            notifyDataChanged();
        }
    }

    void fillSlots() {
        if (TextUtils.isEmpty(placement)) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "The placement key is missing.");
            return;
        }
        // Never asks for more ads than there are free ad positions in the list.
        slots = Math.min(getSlotCount() - adsByPosition.size(), slots);
        requestAds(slots, true);
    }

    @Override
    void onAdsLoaded(boolean success, List<BaseModel> newAds) {
        super.onAdsLoaded(success, newAds);
        // A renderer set by configureLayoutWithExtras or configureLayoutComplete is kept; the JSON
        // layout is used only when none was set.
        if (renderer == null) {
            renderer = new JsonAdRenderer(this,
                    SdkInitializer.getInstance().getLayout(contextRef.get(), placement));
        }

        for (BaseModel model : newAds) {
            pool.add(model);
        }
        // Runs after the pool is filled; if the configured start or frequency changed, the placed
        // ads are cleared and re-placed from the pool.
        reloadConfig();

        // data changed
        notifyDataChanged();

        // request fewer ads next time
        slots = Math.max(slots - slotsDecrease, 1); // keep requesting at least 1

        InstreamItem item = getListener();
        if (item != null) {
            item.onAdLoaded();
        }
    }

    @Override
    void onAdsFailed(final AdRequest request, AdError error, Exception e) {
        super.onAdsFailed(request, error, e);
        // Reset counter so it can requested again
        slots = -1;
    }

    @Override
    public VisibilityThreshold getVisibilityThreshold() {
        // Lists count an ad as visible at 50 percent by default; interstitials use 100.
        return new VisibilityThreshold(
                DynamicConfiguration.get(placement,
                        DynamicConfiguration.Settings.visibilityPercentage, 50),
                DynamicConfiguration.getInteger(placement, DynamicConfiguration.Settings.visibilityMinTime));
    }

    /**
     * Trim ads that are placed beyond the end of the data set; if that fails,
     * all placed ads are cleared.
     */
    public void trimPool() {
        try {
            // subMap upper bound is exclusive, so ads at positions 0 through the wrapped item
            // count are kept.
            adsByPosition = new TreeMap<>(adsByPosition.subMap(0, listener.getOriginalItemCount() + 1));
        } catch (Exception e) {
            adsByPosition.clear();
        }
    }

    /**
     * Convenience method to notify that the list data changed
     */
    void notifyDataChanged() {
        listener.onDataChanged();
    }

    /**
     * Translate an adapter position (with the ads) into the position in the wrapped data
     *
     * @return the position in the wrapped data set
     */
    int toDataPosition(int position) {
        if (adsByPosition.size() == 0) {
            return position;
        }

        if (position < startPosition) { // not my problem
            return position;
        }
        // Counts only ads placed before this position. Example: ads at 1 and 7, position 9 gives
        // data position 7.
        return position - adsByPosition.subMap(0, position).size();
    }


    /**
     * Check if an ad can be placed at requested position, given the frequency
     * and the startingPoint. If so, then try to put an ad at this position.
     *
     * @param position adapter position
     * @return  true if this position is an ad position
     */
    boolean isAdPosition(int position) {
        // If frequency is 0 only the start position holds an ad
        boolean isAd;
        // With frequency 0 only startPosition itself can hold an ad.
        if (frequency == 0) {
            isAd = (position - startPosition) == 0;
        } else {
            // Negative multiples also give 0 here, which is why positions before startPosition are
            // rejected below.
            isAd = (position - startPosition) % frequency == 0;
        }
        // no ads before the start position
        if (position < startPosition) {
            isAd = false;
        }
        int slotCount = getSlotCount();
        // The position just past the last slot and data item never holds an ad.
        if (position == slotCount + listener.getOriginalItemCount()) {
            isAd = false;
        }
        // Querying a position can place an ad, so getItemViewType changes adsByPosition as the
        // list is laid out.
        if (isAd && !adsByPosition.containsKey(position)) {
            moveAdFromPoolToList(position);
        }
        // An ad position with an empty pool is reported as a normal item.
        return isAd && adsByPosition.containsKey(position);
    }

    /**
     * Move the next pooled ad to the given position and
     * request more ads when the pool runs low
     */
    void moveAdFromPoolToList(int position) {
        if (!pool.isEmpty()) {
            BaseModel model = pool.poll();
            adsByPosition.put(position, model); // at add time
            notifyDataChanged();
            BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "Funnel|moveAdFromPoolToList"
                    , null
                    , "position", Integer.toString(position)
                    , "model", model.getId());
        }

        // Checked even when nothing was moved, so an empty pool also triggers a new request.
        if (pool.size() <= minSlots) {
            fillSlots();
        }
    }

    @Override
    boolean handleAdClick(final BaseModel model, final View v, boolean itemClicked, Ad adModel) {
        // If it is not Video
        if (!model.isVideo()) {
            // Non-video ads are handled as a plain click.
            return super.handleAdClick(model, v, false, null);
        }

        // check renderer video support
        if (!DynamicConfiguration.get("general",
                DynamicConfiguration.Settings.videoSupportOnList,
                false) || renderer.isVideoRendered(v)) {
            // When list video support is off, or the renderer already shows the video, the
            // playback is reset and the click handled normally.
            VideoModel videoModel = model.getVideoModel();
            if (videoModel != null) {
                videoModel.resetPlayback();
            }
            return super.handleAdClick(model, v, false, null);
        }

        VideoDownloadTask.DownloadListener downloadListener =
                new VideoDownloadTask.DownloadListener() {
                    @Override
                    public void onSuccess(BaseModel model) {
                        onVideoReady(model.getVideoModel());
                    }

                    @Override
                    public void onError(VideoDownloadTask.VideoDownloadException e) {
                        // If the download fails the click is handled as a plain click.
                        InstreamController.super.handleAdClick(model, v, false, null);
                        BelbelixLogger.log(BelbelixLogger.Levels.ERROR,
                                "Fail to load Video for List", e);
                    }
                };

        DynamicLayout.startVideoDownload(model, downloadListener, getListener());
        // true is returned without waiting for the download result.
        return true;
    }

    boolean hasAdAt(int position) {
        return adsByPosition.containsKey(position);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (adsByPosition != null) {
            adsByPosition.clear();
        }
        if (pool != null) {
            pool.clear();
        }
        if (renderer != null) {
            renderer.release();
        }
    }

    /**
     * Views tagged as VideoView are reused and may or may not show a video,
     * so the video view is reset with the model of this position before binding.
     * @param view the Ad convert view
     * @param position the position
     */
    public void bindAdView(View view, int position) {
        if (hasAdAt(position)) {
            BaseModel model = adsByPosition.get(position);
            VideoView videoView = view.findViewWithTag(VideoView.TAG);
            if (videoView != null) {
                videoView.bindModel(model.getVideoModel());
            }

            // renderer must have been set by onAdsLoaded or one of the configureLayout methods
            // before an ad is bound.
            renderer.bindView(view, model);
            registerView(view, model);
        }
    }

    public void configureLayoutWithExtras(@LayoutRes final int viewToRegister,
                                          @IdRes final int headlineViewIdToRegister,
                                          @IdRes final int taglineViewIdToRegister,
                                          @IdRes final int ctaViewIdToRegister,
                                          @IdRes final int iconImageViewIdToRegister,
                                          @IdRes final int starRatingViewIdToRegister,
                                          @IdRes final int videoViewIdToRegister,
                                          @IdRes final int videoOnlyViewIdToRegister) {
        renderer = new ResourceAdRenderer(this,
                viewToRegister,
                headlineViewIdToRegister,
                taglineViewIdToRegister,
                ctaViewIdToRegister,
                iconImageViewIdToRegister,
                starRatingViewIdToRegister,
                videoViewIdToRegister,
                videoOnlyViewIdToRegister);
    }

    public void configureLayoutComplete(@LayoutRes final int mainLayoutIdToRegister,
                                        @IdRes final int headlineViewIdToRegister,
                                        @IdRes final int taglineViewIdToRegister,
                                        @IdRes final int ctaViewIdToRegister,
                                        @IdRes final int iconImageViewIdToRegister,
                                        @IdRes final int imageViewIdToRegister,
                                        @IdRes final int starRatingViewIdToRegister,
                                        @IdRes final int videoViewIdToRegister,
                                        @IdRes final int videoOnlyViewIdToRegister) {
        renderer = new ResourceAdRenderer(this,
                mainLayoutIdToRegister,
                headlineViewIdToRegister,
                taglineViewIdToRegister,
                ctaViewIdToRegister,
                iconImageViewIdToRegister,
                imageViewIdToRegister,
                starRatingViewIdToRegister,
                videoViewIdToRegister,
                videoOnlyViewIdToRegister);
    }

    /**
     * Reload slot and position settings from the dynamic configuration and
     * clear the placed ads when the start position or frequency changed
     */
    void reloadConfig() {
        // Saved to detect whether the configuration changed the placement of ads.
        int oldStart = startPosition;
        int oldFrequency = frequency;

        maxSlots = DynamicConfiguration.get(placement,
                DynamicConfiguration.Settings.slotsMax, maxSlots);
        minSlots = DynamicConfiguration.get(placement,
                DynamicConfiguration.Settings.slotsMin, minSlots);
        slotsDecrease = DynamicConfiguration.get(placement,
                DynamicConfiguration.Settings.slotsDecrease, slotsDecrease);
        startPosition = DynamicConfiguration.get(placement,
                DynamicConfiguration.Settings.positionStart, startPosition);
        // stored as offset by one so "1" is every 1
        frequency = DynamicConfiguration.get(placement,
                DynamicConfiguration.Settings.positionFreq, frequency - 1) + 1;

        // next time full load
        slots = maxSlots;

        if (oldStart != startPosition || oldFrequency != frequency) {
            adsByPosition.clear();
            notifyDataChanged();
        }
    }

    /**
     * Count how many ads with the current frequency/startPosition
     * can be placed in a list with <total> elements
     */
    int getSlotCount() {
        // With frequency 0 at most one ad is placed.
        if (frequency == 0) {
            return 1;
        }
        int distanceBetweenStartAndLastElement = listener.getOriginalItemCount() - startPosition - 2;
        // Integer division. Example: 20 items, start 1, frequency 6 gives 17 / 6 + 1 = 3 slots.
        return distanceBetweenStartAndLastElement / frequency + 1;
    }

    public int getItemCount() {
        // Only ads already placed are counted, not every possible ad position.
        return listener.getOriginalItemCount() + adsByPosition.size();
    }


    /**
     * Ad positions have no item id, so -1 is returned for them
     */
    public long getItemId(int position) {
        if (hasAdAt(position)) {
            return -1L;
        } else {
            return listener.getOriginalItemId(toDataPosition(position));
        }
    }

    public int getAdViewType() {
        return listener.getAdViewType();
    }

    public int getItemViewType(int position) {
        // isAdPosition may move a pooled ad into this position as a side effect.
        if (isAdPosition(position)) {
            return getAdViewType();
        } else {
            return listener.getOriginalItemViewType(toDataPosition(position));
        }
    }

}
