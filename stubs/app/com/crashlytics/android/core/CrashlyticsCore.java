// Stand-in for Crashlytics' core (not served): logs messages, exceptions and the user id.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";

    public void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Only logged here; Crashlytics reports it as non-fatal.
     */
    public void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    public void setUserIdentifier(String id) {
        Log.i(TAG, "user " + id);
    }
}
