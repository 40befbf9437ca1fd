package com.belbelix.androidsdk;

/**
 * Listener handed along with a video download.
 */
public class DownloadOptions extends AdControllerListener {
}
