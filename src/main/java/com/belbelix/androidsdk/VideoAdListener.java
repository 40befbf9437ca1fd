/*
 * Callback contract a VideoView uses to report one video ad's life: binding, loading, progress in
 * whole seconds, pause and resume, mute and unmute, clicks, errors and completion. Every call
 * carries the bound VideoModel.
 */
package com.belbelix.androidsdk;

/**
 * Receives the playback events of a {@link VideoView}.
 */
public interface VideoAdListener {
    void onAdLoaded(VideoModel model);

    void onAdProgress(VideoModel model, int progress);

    void onAdClicked(VideoModel model);

    void onAdPaused(VideoModel model);

    void onAdResumed(VideoModel model);

    void onAdError(VideoModel model, Exception error);

    void onAdViewBound(VideoView videoView, VideoModel model);

    void onAdMuted(VideoModel model);

    void onAdUnmuted(VideoModel model);

    void onAdCompleted(VideoModel model);

    void onAdViewAttached(VideoModel model, VideoView videoView);
}
