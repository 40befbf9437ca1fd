package com.inappertising.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an ad service's analytics: the service is not rebuilt, it only logs that it started.
 */
public class ExternalAnalyticsManager {

    public static void initAllMetrics(Context context) {
        Log.i("ExternalAnalytics", "metrics started for " + context.getPackageName());
    }
}
