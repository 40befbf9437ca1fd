package com.inappertising.ads.ad.models;

/**
 * Stand-in for an ad service's ad model; the SDK only passes it along.
 */
public class Ad {
}
