// Stand-in for Fabric (not served): remembers that it was started and logs the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Kits are only logged here, not initialized as Fabric does.
     */
    public static void with(Context context, Kit... kits) {
        initialized = true;
        for (Kit kit : kits) Log.i("Fabric", "started " + kit.getClass().getSimpleName());
    }
}
