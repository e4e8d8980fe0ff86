/*
 * Lazily created singleton that tries once to load the native library. It then hands out native or
 * plain Java versions of the data history and the signal processor, depending on whether loading
 * succeeded.
 */
package com.galdazo.stella.bio.driver.processing;

import android.util.Log;

import com.galdazo.stella.bio.driver.utils.DataHistory;
import com.galdazo.stella.bio.driver.utils.NativeDataHistory;

public class NativeImplProvider {

    private static NativeImplProvider INSTANCE;

    private static final String TAG = NativeImplProvider.class.getSimpleName();


    private boolean canUseNative;


    private NativeImplProvider() {
        try {
            System.loadLibrary("native-lib");
            canUseNative = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "Unable to load native library", e);
        }
    }


    public static NativeImplProvider getInstance() {
        if (INSTANCE == null) INSTANCE = new NativeImplProvider();
        return INSTANCE;
    }


    public DataHistory getDataHistory(int maxSize) {
        if (canUseNative) {
            return new NativeDataHistory(maxSize);
        } else {
            return new DataHistory(maxSize);
        }
    }

    public ChannelSignalProcessor getSignalProcessor() {
        if (canUseNative) {
            return new NativeChannelSignalProcessor();
        } else {
            return new ChannelSignalProcessor();
        }
    }

}
