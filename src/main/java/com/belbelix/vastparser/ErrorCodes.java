package com.belbelix.vastparser;

import java.util.ArrayList;
import java.util.List;

/**
 * VAST error codes, filled into the [ERRORCODE] macro of error URLs.
 */
public class ErrorCodes {

    public static final int VIDEO_PLAYER_CANNOT_PLAY = 405;

    public static List<String> getURLs(List<String> urls, int code) {
        List<String> result = new ArrayList<>();
        for (String url : urls) {
            result.add(url.replace("[ERRORCODE]", Integer.toString(code)));
        }
        return result;
    }
}
