package com.belbelix.androidsdk;

/**
 * How much of an ad view (percentage) must stay visible, and for how long (ms), to count an
 * impression.
 */
public class VisibilityThreshold {

    final int percentage;
    final int minTime;

    public VisibilityThreshold(int percentage, int minTime) {
        this.percentage = percentage;
        this.minTime = minTime;
    }
}
