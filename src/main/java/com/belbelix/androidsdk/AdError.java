package com.belbelix.androidsdk;

public enum AdError {
    // the server answered without ads
    NO_FILL,
    // the server could not be reached, or answered with an HTTP error
    NETWORK_ERROR,
    // the answer could not be read
    INVALID_RESPONSE
}
