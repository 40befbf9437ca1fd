/*
 * Loads a batch of ads for a placement and shows up to carouselLength of them full screen, in a
 * DynamicLayout built from the placement's layout JSON. loadAd and refresh request that many ads,
 * and onAdsLoaded keeps the batch in models and preloads the first ad's icon and image. showAd
 * goes through displayAd, which checks the activity, the ads and the layout before building the
 * view. The view is attached straight into the content view on pre-Honeycomb devices and through a
 * tagged fragment on later ones. DynamicLayout calls bindItem to fill each carousel item. closeAd
 * is reached by the back key, the close button or a successful redirect click; it removes the view
 * and fragment and tells the listener.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.androidsdk.ui.AdChoicesView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class InterstitialController extends BaseController<AdControllerListener>
        implements CarouselBinder {

    /**
     * Holds the layout currently shown; it is null before the first display and after closeAd.
     */
    DynamicLayout dynamicLayout;

    /**
     * Only decides whether a short batch logs a warning, and what mode is passed to DynamicLayout
     * on the next display.
     */
    boolean carouselMode = true;

    // Tag of the fragment that hosts the interstitial
    final String FRAGMENT_TAG = "BELBELIX_INTERSTITIAL_FRAGMENT";

    public InterstitialController(Activity activity, String apiKey, String pid) {
        super(activity, null, apiKey, pid);
    }

    /**
     * The extra pid is only handed to the base controller.
     */
    public InterstitialController(Activity activity, String apiKey, String pid, String secondPid) {
        super(activity, null, apiKey, pid, secondPid);
    }


    /**
     * The latest loaded batch, replaced on every load; isReady and displayAd read it, and it stays
     * null until the first load.
     */
    List<BaseModel> models = null;

    @Override
    void onAdsLoaded(boolean success, List<BaseModel> newAds) {

        // models takes newAds whatever the value of success is.
        models = newAds;
        super.onAdsLoaded(success, newAds);

        if (success) {
            BaseModel firstAd = null;
            // Only the first ad's icon and image are preloaded, and only for a successful,
            // non-empty batch.
            if (models.size() > 0) {
                firstAd = newAds.get(0);
            }
            if (firstAd != null) {
                String iconUrl = firstAd.getIcon().getUrl();
                if (!TextUtils.isEmpty(iconUrl)) {
                    ImageLoader.preload(iconUrl);
                }

                String imageUrl = firstAd.getImage().getUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                    ImageLoader.preload(imageUrl);
                }
            }
        }

        // The listener hears onAdLoaded on both success and failure.
        AdControllerListener adControllerListener = getListener();
        if (adControllerListener != null) {
            adControllerListener.onAdLoaded();
        }
    }

    @Override
    public VisibilityThreshold getVisibilityThreshold() {
        // Visibility percentage defaults to 100 here, unlike the in-stream default of 50, unless
        // the placement configures it.
        return new VisibilityThreshold(
                DynamicConfiguration.get(placement,
                        DynamicConfiguration.Settings.visibilityPercentage, 100),
                DynamicConfiguration.getInteger(placement,
                        DynamicConfiguration.Settings.visibilityMinTime));
    }

    @Override
    boolean displayAd() {
        // The base class result is ignored; only the checks below decide the return value.
        super.displayAd();

        // get activity context
        Activity activity = getActivity();

        // log an error and return
        if (activity == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR
                    , "Could not displayAd() without a valid Activity");
            return false;
        }

        // check if we have loaded model
        if (models == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR
                    , "Failed to call displayAd() without first load the ads");
            return false;
        }
        // check if models are of correct size
        if (models.size() == 0) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR
                    , "Failed to call displayAd() without an ad");
            return false;
        }

        // check if we have requested the correct carousel length
        int carouselLength = DynamicConfiguration.getInteger(placement,
                DynamicConfiguration.Settings.carouselLength);

        // A short batch is only warned about, and the carousel is then shown with fewer items.
        if (carouselMode && models.size() < carouselLength) {
            BelbelixLogger.log(BelbelixLogger.Levels.WARN
                    , "Failed to fill all ad slots for Carousel");
        }

        // try to load layout config
        JSONObject layoutConfig = SdkInitializer.getInstance().getLayout(activity, placement);
        // Without a layout JSON for the placement, no view can be built, so nothing is shown.
        if (layoutConfig == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR
                    , "Cannot Create Interstitial without Dynamic Layout");
            return false;
        }

        // take at most carouselLength ads
        List<BaseModel> carouselData = new ArrayList<>();
        // carouselLength 3 with 5 models takes the first 3; with 2 models, both are taken.
        for (int i = 0, len = Math.min(carouselLength, models.size()); i < len; i++) {
            carouselData.add(models.get(i));
        }

        // try to create the interstitial view
        dynamicLayout = new DynamicLayout(activity
                , CarouselViewHolder.class
                , layoutConfig
                , carouselData
                , this
                , carouselMode);

        dynamicLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dynamicLayout.setContentDescription("InterstitialDynamicLayout");

        // The layout must be focused for its key listener to get the back key instead of the
        // activity.
        dynamicLayout.setFocusableInTouchMode(true);
        dynamicLayout.requestFocus();
        dynamicLayout.setOnKeyListener(keyListener);

        // Framework fragments start at Honeycomb, so older devices add the view straight to the
        // content root.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            ViewGroup rootView = activity.findViewById(android.R.id.content);
            rootView.addView(dynamicLayout);

        } else {

            // The fragment is added under FRAGMENT_TAG, which closeAd uses to find and remove it.
            InterstitialFragment interstitialFragment = InterstitialFragment.newInstance(dynamicLayout);
            activity.getFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, interstitialFragment, FRAGMENT_TAG)
                    .commit();

        }

        AdControllerListener adControllerListener = getListener();
        if (adControllerListener != null) {
            // Fragment commits run asynchronously, so the fragment may not be attached yet when
            // the listener hears onAdDisplayed.
            adControllerListener.onAdDisplayed();
        }

        return true;
    }

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // The back key is consumed to close the ad; other keys return false so normal handling
            // goes on.
            if(keyCode == KeyEvent.KEYCODE_BACK){
                // just close the interstitial on BackKey Pressed
                closeAd();
                return true;
            }
            return false;
        }
    };

    /**
     * Hide the Interstitial View from the current layout.
     */
    void closeAd() {
        BelbelixLogger.log(true, BelbelixLogger.Levels.DEBUG
                , "Funnel|Interstitial_closeAd"
                , null
                , "placement", placement);

        if (dynamicLayout != null) {
            // If the layout has no parent, the cast or the removal throws, and that exception is
            // ignored.
            try {
                // get the dynamic layout parent, if it fails
                // then do not return and try to remove it
                // from the fragmentManager
                ViewGroup parent = (ViewGroup) dynamicLayout.getParent();

                // remove the layout from the parent view
                parent.removeView(dynamicLayout);
            } catch (Exception ignored) {
            }

            // if running on HONEYCOMB+ then we need
            // to remove also the InterstitialFragment from manager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Errors here, such as a null activity, are swallowed, and the layout reference is
                // still cleared below.
                try {
                    Activity activity = getActivity();
                    FragmentManager fm = activity.getFragmentManager();

                    Fragment frag = fm.findFragmentByTag(FRAGMENT_TAG);
                    if (frag != null) {
                        fm.beginTransaction().remove(frag).commit();
                    }
                } catch (Exception ignored) {
                }
            }

            // set null to dynamic layout
            dynamicLayout = null;
        }

        // emit closeAd
        AdControllerListener adControllerListener = getListener();
        // onAdClosed is sent even when no layout was shown.
        if (adControllerListener != null) {
            adControllerListener.onAdClosed();
        }
    }

    @Override
    public void bindItem(final View itemView,
                         BaseModel model, int position, int total) {
        // A view without a CarouselViewHolder tag skips all field binding but is still registered
        // below.
        Object objectTag = itemView.getTag();

        if (objectTag instanceof CarouselViewHolder) {

            final CarouselViewHolder holder = (CarouselViewHolder) objectTag;

            // title
            if (holder.title != null) {
                // Each holder field is optional and filled only when the layout defines that view.
                holder.title.setText(model.getTitle());
            }

            // description
            if (holder.description != null) {
                holder.description.setText(model.getDescription());
            }

            // call to action button
            if (holder.cta != null) {
                holder.cta.setText(model.getCtaText());
            }

            // close button
            if (holder.close != null) {
                // All close buttons share one listener that only calls closeAd.
                holder.close.setOnClickListener(clickListener);
            }

            //redirect button
            if (holder.redirect != null) {
                // Each redirect button gets its own handler, holding this item's view and model.
                holder.redirect.setOnClickListener(new ClickHandler(itemView, model));
            }

            // image and video
            bindMedia(model, holder.image, holder.video, holder.videoOnly);

            // icon
            if (holder.icon != null) {
                ImageLoader.load(model.getIcon().getUrl(), holder.icon);
            }

            // star rating
            if (holder.rating != null) {
                // The rating is loaded only when the model has a rating URL. On failure the view
                // becomes INVISIBLE, so it keeps its space.
                final String url = model.getRatingUrl();
                if (!TextUtils.isEmpty(url)) {
                    ImageLoader.load(url, new ImageLoadCallback() {
                        @Override
                        public void onLoaded(String url, Bitmap bitmap) {
                            holder.rating.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFailed(String url) {
                            holder.rating.setVisibility(View.INVISIBLE);
                        }
                    });

                }
            }

            // adChoices
            if (holder.adChoices != null) {
                bindAdChoices(holder.adChoices, model.getAdChoices());
            }

            // extras
            bindExtras(itemView, holder.extras, model.getExtras());
        }

        // bind the template
        registerView(itemView, model);
    }

    /**
     * refresh and loadAd both request carouselLength ads and differ only in the boolean passed to
     * requestAds.
     */
    public void refresh() {
        super.requestAds(DynamicConfiguration.getInteger(placement, DynamicConfiguration.Settings.carouselLength), false);
    }

    @Override
    public void loadAd() {
        super.requestAds(
                DynamicConfiguration.getInteger(placement, DynamicConfiguration.Settings.carouselLength), true);
    }

    /**
     * The mode takes effect on the next displayAd; a layout already shown keeps its mode.
     */
    public void setCarouselMode(boolean enableCarousel) {
        carouselMode = enableCarousel;
    }

    public boolean showAd() {
        return displayAd();
    }

    /**
     * The layout is looked up again on every call, so readiness can change without a new load.
     */
    public boolean isReady() {
        // return true only if ads are loaded and a layout json is available
        return (models != null && models.size() > 0) &&
                (SdkInitializer.getInstance()
                        .getLayout(getActivity(), placement) != null);
    }

    private Activity getActivity() {
        // get activity context
        Activity activity = null;
        // Returns null when contextRef is missing or does not hold an Activity.
        if (contextRef != null && contextRef.get() instanceof Activity) {
            activity = (Activity) contextRef.get();
        }
        return activity;
    }

    /**
     * Opens the ad redirect and closes the interstitial when it succeeded
     */
    class ClickHandler implements View.OnClickListener {

        /**
         * The item view is kept so the click is handled for the item, not for the button that was
         * pressed.
         */
        View view;
        BaseModel model;

        ClickHandler(View view, BaseModel model) {
            this.view = view;
            this.model = model;
        }

        /**
         * The interstitial closes only when handleAdClick reports that the redirect was opened.
         */
        @Override
        public void onClick(View v) {
            // if ad redirect was opened correctly
            if(handleAdClick(model, view, false, null)) {
                // just close the interstitial
                closeAd();
            }

        }
    }


    /**
     * Views of a carousel item, looked up by their names in the dynamic layout
     */
    public static class CarouselViewHolder {

        /**
         * Each annotation links a field to a view name in the dynamic layout.
         */
        @com.belbelix.json2view.c(a = "avo_title")
        public TextView title;

        @com.belbelix.json2view.c(a = "avo_description")
        public TextView description;

        @com.belbelix.json2view.c(a = "avo_cta_button")
        public TextView cta;

        @com.belbelix.json2view.c(a = "avo_icon")
        public ImageView icon;

        @com.belbelix.json2view.c(a = "avo_video_only")
        public View videoOnly;

        @com.belbelix.json2view.c(a = "avo_video")
        public VideoView video;

        @com.belbelix.json2view.c(a = "avo_image")
        public ImageView image;

        @com.belbelix.json2view.c(a = "avo_close")
        public View close;

        @com.belbelix.json2view.c(a = "avo_redirect")
        public View redirect;

        @com.belbelix.json2view.c(a = "avo_rating")
        public ImageView rating;

        @com.belbelix.json2view.c(a = "avo_adChoices")
        public AdChoicesView adChoices;

        /**
         * extras has no name annotation; bindItem passes it to bindExtras with the model's extras.
         */
        public HashMap<String, Integer> extras;
    }

    /**
     * This single listener is shared by the close buttons of every carousel item.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeAd();
        }
    };

}
