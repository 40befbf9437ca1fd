/*
 * Makes sure an ad's video exists as a local file, then reports the outcome to a listener on the
 * main thread. run fetches the video URL into a new temp file and stores it in VideoModel.file, or
 * skips the fetch when a file is already set. Either way the listener gets onSuccess with the ad
 * model or onError with the IOException wrapped, posted through the main handler so the callbacks
 * can touch views.
 */
package com.belbelix.androidsdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads the video of an ad into the app's cache, then reports on the main thread.
 */
public class VideoDownloadTask implements Runnable {

    public interface DownloadListener {
        void onSuccess(BaseModel model);

        void onError(VideoDownloadException e);
    }

    public static class VideoDownloadException extends Exception {
        VideoDownloadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    final BaseModel model;
    final DownloadListener listener;

    VideoDownloadTask(BaseModel model, DownloadListener listener) {
        this.model = model;
        this.listener = listener;
    }

    @Override
    public void run() {
        VideoModel video = model.getVideoModel();
        VideoDownloadException error = null;
        try {
            // An already-downloaded video is reused, so running the task again for the same model
            // fetches only once.
            if (video.file == null) {
                // on Android, java.io.tmpdir is the app's cache directory
                File file = File.createTempFile("video", ".mp4");
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(CommonUtils.get(video.url));
                } finally {
                    // Closing in finally releases the stream even when the fetch or the write
                    // throws.
                    out.close();
                }
                // Set only after a complete write, so a failed download leaves file null and a
                // later run tries again.
                video.file = file;
            }
        } catch (IOException e) {
            error = new VideoDownloadException("Failed to download " + video.url, e);
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final VideoDownloadException failure = error;
        CommonUtils.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    listener.onSuccess(model);
                } else {
                    listener.onError(failure);
                }
            }
        });
    }
}
