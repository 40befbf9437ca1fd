/*
 * Receives the outcome of an ImageLoader load on the main thread.
 */
package com.belbelix.androidsdk;

import android.graphics.Bitmap;

public interface ImageLoadCallback {
    void onLoaded(String url, Bitmap bitmap);

    void onFailed(String url);
}
