/*
 * Replaces every DataHistory operation with a native method that works on the handle returned by
 * init. finalize releases that handle through destroy when the object is collected.
 */
package com.galdazo.stella.bio.driver.utils;

public class NativeDataHistory extends DataHistory {

    private Object nativeObj;

    public NativeDataHistory() {
        // 100 matches the superclass default capacity.
        nativeObj = init(100);
    }

    public NativeDataHistory(int limit) {
        nativeObj = init(limit);
    }

    private native Object init(int limit);

    private native void destroy();

    @Override
    public native void add(float value);

    @Override
    public native float get(int pos);

    @Override
    public native float getLast(int pos);

    @Override
    public native float[] getAll();

    @Override
    public native float average();

    @Override
    public native void clear();

    @Override
    public void finalize() {
        destroy();
    }
}
