/*
 * Extends the platform VideoView to play one ad's downloaded file and turn player callbacks into
 * VideoAdListener events. bindModel comes first: it stops any earlier playback, resumes the new
 * model from its stored playhead and starts it unless it is completed. While playing, the progress
 * runnable reruns every second, copies the current position into the model and reports each newly
 * reached whole second; pause, completion and error end that loop. The paused flag makes pause and
 * resume fire once per change, and a stored mute is reapplied when the player becomes ready.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays the downloaded video of an ad and reports its events to a {@link VideoAdListener}.
 */
public class VideoView extends android.widget.VideoView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {

    /**
     * Set as the view's tag so a layout can find the player with findViewWithTag.
     */
    static final String TAG = "video_view";

    VideoAdListener listener;
    VideoModel model;
    /**
     * Comes from onPrepared and stays null until a file is ready, so setMuted before then only
     * stores the flag.
     */
    MediaPlayer player;
    boolean muted;
    boolean paused;
    // the last second whose progress was reported
    int reportedSecond;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the base view takes focus, which would scroll the carousel to it and take the BACK key
        setFocusable(false);
        clearFocus();
        setTag(TAG);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
        setOnClickListener(this);
    }

    void setListener(VideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Plays the model's downloaded video from its play position; a null model clears the view.
     */
    public void bindModel(VideoModel videoModel) {
        // Stopping playback and dropping the pending tick first keeps the old model's progress
        // from landing on the new one.
        stopPlayback();
        removeCallbacks(progress);
        model = videoModel;
        // A fresh bind starts unpaused, so the start below reports no resume.
        paused = false;
        if (model == null) {
            return;
        }
        if (listener != null) {
            listener.onAdViewBound(this, model);
        }
        if (model.file != null) {
            // Resuming at 2500 ms sets this to 2, so seconds 1 and 2 are not reported again.
            reportedSecond = model.playhead / 1000;
            setVideoPath(model.file.getPath());
            seekTo(model.playhead);
            // A finished video is shown at its stored position without playing.
            if (!model.completed) {
                start();
            }
        }
    }

    public void setMuted(boolean mute) {
        muted = mute;
        if (player != null) {
            // Volume is either 0 or full on both channels.
            player.setVolume(mute ? 0 : 1, mute ? 0 : 1);
        }
        if (model != null && listener != null) {
            if (mute) {
                listener.onAdMuted(model);
            } else {
                listener.onAdUnmuted(model);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        // A resume is reported only after a pause was seen; the first start after bindModel finds
        // paused false and reports nothing.
        if (paused && listener != null) {
            listener.onAdResumed(model);
        }
        paused = false;
        // Removing before posting keeps a single progress loop even when start is called
        // repeatedly.
        removeCallbacks(progress);
        post(progress);
    }

    @Override
    public void pause() {
        super.pause();
        // A second pause in a row reports nothing.
        if (!paused && model != null && listener != null) {
            listener.onAdPaused(model);
        }
        paused = true;
    }

    /**
     * Reports each second reached, once.
     */
    final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (model == null || paused) {
                return;
            }
            model.playhead = getCurrentPosition();
            // If the last reported second is 2 and the position is now 4600 ms, this reports 3 and
            // then 4, so a jump forward still reports every skipped second in order.
            while (listener != null && reportedSecond < model.playhead / 1000) {
                listener.onAdProgress(model, ++reportedSecond);
            }
            // Reposting after each run keeps the one-second tick; the early return above ends the
            // loop until start posts it again.
            postDelayed(this, 1000);
        }
    };

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        player = mediaPlayer;
        // Applies a mute that was requested before the player existed.
        if (muted && player != null) {
            player.setVolume(0, 0);
        }
        if (listener != null) {
            listener.onAdLoaded(model);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Ends the progress loop for the finished video; this method itself leaves the model's
        // completed flag alone.
        removeCallbacks(progress);
        if (listener != null) {
            listener.onAdCompleted(model);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        removeCallbacks(progress);
        if (listener != null) {
            listener.onAdError(model, new Exception("MediaPlayer error " + what + ", " + extra));
        }
        // Returning true marks the error handled, so the platform view shows no error dialog of
        // its own.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // The whole view is clickable, and every tap is reported with the current model, which
            // is still null before the first bindModel.
            listener.onAdClicked(model);
        }
    }
}
