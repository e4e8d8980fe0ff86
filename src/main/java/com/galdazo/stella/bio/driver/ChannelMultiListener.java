package com.galdazo.stella.bio.driver;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdazo.stella.bio.driver.data.ChannelData;
import com.galdazo.stella.bio.driver.data.ChannelDataListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Combines multiple listeners for channel data and returns them as a single listener.
 *
 * <p>Each registered listener receives a copy of the data in a {@link Message} delivered through its own
 * {@link Handler}.</p>
 */
public class ChannelMultiListener implements ChannelDataListener {

    /**
     * Registration order is delivery order. Duplicates are rejected in register by identity.
     */
    private List<ListenerEntry> entries = new ArrayList<>();

    /**
     * Pairs a listener with the handler that delivers data to it.
     */
    static class ListenerEntry implements Handler.Callback {
        ChannelDataListener listener;
        Handler handler;
        boolean enabled = true;

        ListenerEntry(Handler handler, ChannelDataListener callback) {
            this.listener = callback;
            // A null handler binds to the looper of the thread calling register, which must have
            // one.
            if (handler == null) {
                this.handler = new Handler(this);
            } else {
                // Only the looper is reused. Messages go to this entry's own handler so that
                // handleMessage here receives them.
                this.handler = new Handler(handler.getLooper(), this);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // After unregister, frames already queued for this entry are no longer passed to the
            // listener.
            if (!enabled) {
                return false;
            }
            // 2344 marks a frame posted by onFrameReceived. The listener gets its own clone, and
            // the queued copy is discarded here.
            if (msg.what == 2344) {
                ChannelData data = (ChannelData) msg.obj;
                listener.onFrameReceived(data.clone());
                data.discard();
            }
            return true;
        }
    }

    /**
     * Returns this object as a channel data listener.
     *
     * @return the channel data listener
     */
    public ChannelDataListener call() {
        return this;
    }

    @Override
    public void onFrameReceived(ChannelData data) {
        for (int i = 0; i < entries.size(); i++) {
            ListenerEntry entry = entries.get(i);
            if (entry.handler != null) {
                // Frames are posted only while the target looper thread is alive. Otherwise they
                // are dropped for that entry.
                if (entry.handler.getLooper().getThread().isAlive()) {
                    try {
                        // Each entry gets a separate clone because the incoming frame is discarded
                        // after the loop.
                        Message msg = entry.handler.obtainMessage(2344, data.clone());
                        msg.sendToTarget();
                    } catch (Exception e) {
                        Log.e("ContentValues", "Send msg error", e);
                    }
                }
            } else {
                if (entry.listener != null) {
                    entry.listener.onFrameReceived(data.clone());
                }
            }
        }
        data.discard();
    }

    /**
     * Registers a channel data listener and its handler.
     *
     * @param handler
     *         the handler whose looper is used for the callback. Set to {@code null} to use the looper of the
     *         thread that calls this method
     * @param callback
     *         a channel data listener to register
     */
    public void register(Handler handler, ChannelDataListener callback) {
        if (callback == null) {
            return;
        }
        // Check for duplicates
        for (ListenerEntry entry : entries) {
            // Identity check: registering the same listener again with another handler keeps the
            // first handler.
            if (entry.listener == callback) {
                return;
            }
        }
        entries.add(new ListenerEntry(handler, callback));
    }

    /**
     * Unregisters a channel data listener and its handler.
     *
     * @param callback
     *         a channel data listener to unregister
     */
    public void unregister(ChannelDataListener callback) {
        ListenerEntry entryFound = null;

        for (ListenerEntry ln : entries) {
            if (ln.listener == callback) {
                entryFound = ln;
                break;
            }
        }

        if (entryFound != null) {
            // Disabled before removal so that messages still in its handler queue are ignored.
            entryFound.enabled = false;
            entries.remove(entryFound);
        }
    }

}
