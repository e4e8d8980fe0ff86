// Stand-in for Crashlytics (not served): a kit whose reports go to android.util.Log.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Goes to logcat, unlike Crashlytics' report-only log.
     */
    public static void log(String message) {
        INSTANCE.core.log(message);
    }
}
