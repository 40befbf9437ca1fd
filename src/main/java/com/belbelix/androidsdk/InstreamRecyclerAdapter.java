/*
 * Wraps a host RecyclerView adapter and mixes ads into its items. Item count, view type and id are
 * answered by the InstreamController. The controller calls back into this class through
 * InstreamAdapterListener to read the wrapped adapter's count, ids and view types. Ad holders are
 * created by the controller's renderer and bound through bindAdView. Every other position is
 * turned into a wrapped position before the call is passed on. A full change of the wrapped data
 * drops ads placed beyond its new end and then refreshes the whole list.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.androidsdk.logging.BelbelixLogger;

/**
 * An adapter wrapper which includes ads into an existing {@link android.support.v7.widget.RecyclerView.Adapter}
 */
public class InstreamRecyclerAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements InstreamAdapterListener {

    /**
     * The Handler is created without a Looper argument, so it is bound to the looper of the thread
     * that first initializes this class, and all instances share it.
     */
    private static final Handler handler = new Handler();
    /**
     * A wrapped adapter class
     */
    RecyclerView.Adapter wrappedAdapter;
    /**
     * Stays null when the controller constructor throws, because the constructor below only logs
     * that failure.
     */
    InstreamController controller = null;

    /**
     * Holder of an ad view
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * Constructor
         *
         * @param itemView View
         */
        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Constructor
     *
     * @param wrappedAdapter Provider of data to be wrapped
     * @param activity       context
     */
    public InstreamRecyclerAdapter(RecyclerView.Adapter wrappedAdapter,
                                   Activity activity,
                                   String apiKey,
                                   String pid) {
        this.wrappedAdapter = wrappedAdapter;
        // A failure to build the controller is logged and not rethrown, so construction of the
        // adapter still finishes.
        try {
            controller = new InstreamController(activity, apiKey, pid, this);
        } catch (Exception e) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR,
                    "Failed to initialize BelbelixInstreamRecyclerView", e);
        }

        // Only the whole-data onChanged event is handled here. It trims placed ads to the new
        // wrapped count before refreshing, so no ad keeps a position past the end of the data.
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                controller.trimPool();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ads use the view type from getAdViewType, which is Integer.MAX_VALUE. The wrapped
        // adapter's own view types must differ from it, or its items would be built as ad views.
        if (controller.getAdViewType() == viewType) {
            // The renderer is the one set by registerLayout, or else the JsonAdRenderer the
            // controller creates on its first successful load.
            View view = controller.renderer.createView(parent);
            return new AdViewHolder(view);
        } else {
            return wrappedAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class, not the position, chooses the path; bindAdView then finds the model
        // placed at this position.
        if (holder instanceof AdViewHolder) {
            controller.bindAdView(holder.itemView, position);
        } else {
            // Ads at 1 and 7 with start 1 put position 9 at wrapped position 7, since two placed
            // ads lie below it.
            int wrappedPosition = controller.toDataPosition(position);
            wrappedAdapter.onBindViewHolder(holder, wrappedPosition);
        }
    }



    @Override
    public int getItemCount() {
        // Placed ads count here, but pooled ones do not, so the count only grows as ads move from
        // the pool into positions.
        return controller.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // This can place a pooled ad at the position and trigger onDataChanged, so asking for a
        // view type can change the data.
        return controller.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // Ad positions report -1; other positions report the wrapped adapter's id at the
        // translated position.
        return controller.getItemId(position);
    }

    /**
     * @param position adapter position
     *
     * @return the position in the wrapped adapter
     */
    public int toAdapterPosition(int position) {
        // Returns the same value as toDataPosition: the wrapped adapter's position for a position
        // that counts ads.
        return controller.toDataPosition(position);
    }

    @Override
    public void onDataChanged() {
        // The refresh is posted, not run at once, because the controller can ask for it while
        // RecyclerView is still querying view types. Any exception the refresh throws is
        // swallowed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    notifyDataSetChanged();
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public int getOriginalItemCount() {
        return wrappedAdapter.getItemCount();
    }

    @Override
    public long getOriginalItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public int getAdViewType() {
        // Integer.MAX_VALUE is reserved as the single view type for every ad.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getOriginalItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    public void setAdsEnabled(boolean enable) {
        controller.setAdsEnabled(enable);
    }

    public void registerSlot(int start, int frequency) {
        // frequency is the number of entries between ads; the controller stores it plus one, and 0
        // keeps only the start ad. For example, (2, 3) gives ads at 2, 6 and 10, unless the
        // dynamic configuration supplies other values.
        controller.setStartAndFrequency(start, frequency);
    }

    public void reset() {
        // This destroys the controller, clearing its placed and pooled ads and releasing its
        // renderer; no new controller is made here.
        controller.destroy();
    }

    public void trackEvent(Boolean impressed, String impressionUrl) {
        controller.trackEvent(impressed, impressionUrl);
    }

    public void addItem(InstreamItem item) {
        // The item becomes the controller's listener, and it gets onAdLoaded after each load.
        controller.setListener(item);
    }

    /**
     * This replaces the renderer with one built from resource ids. Because the controller creates
     * a JSON renderer only when none is set, this layout survives later loads.
     */
    public void registerLayout(@LayoutRes final int viewToRegister,
                               @IdRes final int headlineViewIdToRegister,
                               @IdRes final int taglineViewIdToRegister,
                               @IdRes final int ctaViewIdToRegister,
                               @IdRes final int iconImageViewIdToRegister,
                               @IdRes final int starRatingViewIdToRegister,
                               @IdRes final int videoViewIdToRegister,
                               @IdRes final int videoOnlyViewIdToRegister
                               ) {
        controller.configureLayoutWithExtras(viewToRegister,
                headlineViewIdToRegister,
                taglineViewIdToRegister,
                ctaViewIdToRegister,
                iconImageViewIdToRegister,
                starRatingViewIdToRegister,
                videoViewIdToRegister,
                videoOnlyViewIdToRegister);
    }

    /**
     * Same as registerLayout, but it also takes an id for the main image view.
     */
    public void registerLayoutComplete(@LayoutRes final int mainLayoutIdToRegister,
                                       @IdRes final int headlineViewIdToRegister,
                                       @IdRes final int taglineViewIdToRegister,
                                       @IdRes final int ctaViewIdToRegister,
                                       @IdRes final int iconImageViewIdToRegister,
                                       @IdRes final int imageViewIdToRegister,
                                       @IdRes final int starRatingViewIdToRegister,
                                       @IdRes final int videoViewIdToRegister,
                                       @IdRes final int videoOnlyViewIdToRegister) {
        controller.configureLayoutComplete(mainLayoutIdToRegister,
                headlineViewIdToRegister,
                taglineViewIdToRegister,
                ctaViewIdToRegister,
                iconImageViewIdToRegister,
                imageViewIdToRegister,
                starRatingViewIdToRegister,
                videoViewIdToRegister,
                videoOnlyViewIdToRegister);
    }
}
