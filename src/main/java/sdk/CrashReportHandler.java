package sdk;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception with its stack trace, then hands it to the handler that was there
 * before.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    final String tag;
    final Thread.UncaughtExceptionHandler previous;

    CrashReportHandler(String tag, Thread.UncaughtExceptionHandler previous) {
        this.tag = tag;
        this.previous = previous;
    }

    public static void attach(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(context.getPackageName(),
                Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(tag, "Uncaught exception in thread " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
