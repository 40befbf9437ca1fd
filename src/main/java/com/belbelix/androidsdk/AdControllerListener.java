package com.belbelix.androidsdk;

/**
 * Receives the events of a controller; override the ones of interest.
 */
public class AdControllerListener {

    public void onAdLoaded() {
    }

    public void onAdFailed(AdError adError) {
    }

    public void onAdClicked() {
    }

    public void onAdDisplayed() {
    }

    public void onAdClosed() {
    }
}
