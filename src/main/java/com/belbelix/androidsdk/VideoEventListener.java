/*
 * Turns video player callbacks for one controller into tracking requests and controller calls.
 * Most events send the model's matching URLs through CommonUtils.trackUrls, with the model's
 * tracking data and an event label. A click opens the click-through URL, and the bound and
 * completed events go to the controller. The context and controller are held weakly, so this
 * listener does not keep them alive. Every callback returns at once for a null model.
 */
package com.belbelix.androidsdk;

import android.content.Context;

import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VideoEvents;

import java.lang.ref.WeakReference;

public class VideoEventListener implements VideoAdListener {

    /**
     * Both references may already be cleared. The bound and completed callbacks check the
     * controller, but the click passes whatever contextRef.get() returns.
     */
    WeakReference<Context> contextRef;
    WeakReference<BaseController> controllerRef;

    VideoEventListener(Context context, BaseController controller) {
        contextRef = new WeakReference<>(context);
        controllerRef = new WeakReference<>(controller);
    }

    @Override
    public void onAdLoaded(VideoModel model) {
        if (model == null) {
            return;
        }

        // video impression
        CommonUtils.trackUrls(model.impressionUrls, model.getTrackingData(), "videoImpression");
    }

    @Override
    public void onAdProgress(VideoModel model, int progress) {

        if (model == null) {
            return;
        }

        // track the progress url
        CommonUtils.trackUrls(model.getProgressUrl(progress), model.getTrackingData(), "videoProgress");
    }

    @Override
    public void onAdClicked(VideoModel model) {
        if (model == null) {
            return;
        }

        // open the click-through url
        CommonUtils.openUrl(contextRef.get(), model.clickThroughUrl, model.clickTrackingUrls,
                model.getClickData(), model.getTrackingData());
    }

    @Override
    public void onAdPaused(VideoModel model) {
        if (model == null) {
            return;
        }

        // Pause and resume look up URLs by the VideoEvents enum names, while mute and unmute use
        // literal event names.
        CommonUtils.trackUrls(model.getEventUrl(VideoEvents.pause.name()), model.getTrackingData(), "videoPaused");
    }

    @Override
    public void onAdResumed(VideoModel model) {
        if (model == null) {
            return;
        }

        CommonUtils.trackUrls(model.getEventUrl(VideoEvents.resume.name()), model.getTrackingData(), "videoResumed");
    }

    @Override
    public void onAdError(VideoModel model, Exception error) {
        // Whatever the exception, error URLs are built with the VIDEO_PLAYER_CANNOT_PLAY code.
        if (model == null) {
            return;
        }

        // report error to vast
        CommonUtils.trackUrls(ErrorCodes.getURLs(model.errorUrls,
                ErrorCodes.VIDEO_PLAYER_CANNOT_PLAY), model.getTrackingData(), "videoError");
    }

    @Override
    public void onAdViewBound(VideoView videoView, VideoModel model) {
        // If the controller has been collected, the bound view is not registered anywhere.
        if (model == null || controllerRef == null || controllerRef.get() == null) {
            return;
        }

        // register the video view with the controller
        controllerRef.get()
                .registerVideoView(videoView, model);
    }

    @Override
    public void onAdMuted(VideoModel model) {
        if (model == null) {
            return;
        }

        // video mute
        CommonUtils.trackUrls(model.getEventUrl("mute"), model.getTrackingData(), "videoMute");
    }

    @Override
    public void onAdUnmuted(VideoModel model) {
        if (model == null) {
            return;
        }

        // video unmute
        CommonUtils.trackUrls(model.getEventUrl("unmute"), model.getTrackingData(), "videoUnmute");
    }

    @Override
    public void onAdCompleted(VideoModel model) {
        if (model == null || controllerRef == null || controllerRef.get() == null) {
            return;
        }

        // The model is marked completed before the controller is told, so the controller sees it
        // as finished.
        model.markCompleted();
        controllerRef.get().onVideoCompleted(model.adModel);
    }

    /**
     * Attaching a view triggers no tracking or controller call.
     */
    @Override
    public void onAdViewAttached(VideoModel model, VideoView videoView) {
    }
}
