/*
 * Fetches images with CommonUtils.get on the shared executor, decodes them and delivers the bitmap
 * to a callback or ImageView on the main thread. Decoded bitmaps are kept in an LruCache keyed by
 * URL, so a repeated URL skips the network.
 */
package com.belbelix.androidsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.IOException;

/**
 * Loads images off the main thread and keeps the latest ones.
 */
public class ImageLoader {

    /**
     * The limit counts entries, not bytes, since sizeOf is not overridden: the 33rd distinct image
     * evicts the least recently used one.
     */
    static final LruCache<String, Bitmap> cache = new LruCache<>(32);

    public static void preload(String url) {
        // With no callback the bitmap only lands in the cache.
        load(url, (ImageLoadCallback) null);
    }

    public static void load(String url, final ImageView view) {
        load(url, new ImageLoadCallback() {
            @Override
            public void onLoaded(String url, Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }

            @Override
            public void onFailed(String url) {
            }
        });
    }

    /**
     * The callback hears the result on the main thread.
     */
    public static void load(final String url, final ImageLoadCallback callback) {
        CommonUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Even a cache hit goes through the executor and the main handler, so the callback
                // is never called before load returns.
                Bitmap bitmap = TextUtils.isEmpty(url) ? null : cache.get(url);
                try {
                    // An empty URL, a failed download or bytes that do not decode all end in
                    // onFailed.
                    if (bitmap == null && !TextUtils.isEmpty(url)) {
                        byte[] data = CommonUtils.get(url);
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {
                            cache.put(url, bitmap);
                        }
                    }
                } catch (IOException e) {
                    BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Failed to load image " + url, e);
                }
                final Bitmap result = bitmap;
                CommonUtils.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null && result != null) {
                            callback.onLoaded(url, result);
                        } else if (callback != null) {
                            callback.onFailed(url);
                        }
                    }
                });
            }
        });
    }
}
