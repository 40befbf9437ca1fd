/*
 * Passes the in-stream ad loaded, failed and clicked callbacks straight to the DownloadOptions
 * base class, adding no behaviour of its own.
 */
package com.belbelix.androidsdk;

/**
 * Listener for the events of in-stream ads
 */
public class InstreamItem extends DownloadOptions {

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public void onAdFailed(AdError adError) {
        super.onAdFailed(adError);
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
    }

}
