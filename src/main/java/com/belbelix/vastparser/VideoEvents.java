/*
 * Lowercase constants naming the pause and resume video tracking events.
 */
package com.belbelix.vastparser;

public enum VideoEvents {
    pause, resume
}
