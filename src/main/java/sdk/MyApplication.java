/*
 * Application class that loads the native unity library at class load, then on creation attaches a
 * crash report handler, constructs an XWalkViewInternal and initializes all analytics metrics, in
 * that order. Static helpers return the application key from manifest meta-data, the player
 * activity class and its name, and fixed package and version strings.
 */
package sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.inappertising.ads.ExternalAnalyticsManager;

import escape.death.horror.UnityPlayerActivity;

import org.xwalk.core.internal.XWalkViewInternal;

public class MyApplication extends MultiDexApplication {
    static {
        // Runs once when the class is first loaded, before onCreate runs.
        System.loadLibrary("unity");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReportHandler.attach(this);
        new XWalkViewInternal(this);
        ExternalAnalyticsManager.initAllMetrics(this);
    }


    public static String getAppName(Context ctx) {
        String myKey = "n/a";
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // Gives null when the key is absent; myKey stays n/a only if the package lookup
            // throws.
            myKey = aBundle.getString("com.inappertising.ads.APPLICATION_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return myKey;
    }

    public static Class getActivityClass() {
        return UnityPlayerActivity.class;
    }

    public static String getActivityName() {
        return getActivityClass().getName();
    }

    public static String getPackage() {
        return "escape.death.horror";
    }

    public static String getVersion() {
        return "1.5";
    }
}
