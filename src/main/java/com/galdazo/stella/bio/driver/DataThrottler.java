/*
 * Averages rms values per channel on a private HandlerThread so that the listener sees fewer
 * frames. onFrameReceived queues each incoming frame to throttlingHandler; that handler runs on
 * the throttling thread, appends the rms value to the channel's history and, once every ratio
 * frames per channel, posts one averaged frame to callbackHandler. The counters and histories are
 * touched only on the throttling thread. stop ends that thread, after which onFrameReceived drops
 * frames.
 */
package com.galdazo.stella.bio.driver;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.galdazo.stella.bio.driver.data.ChannelData;
import com.galdazo.stella.bio.driver.data.ChannelDataListener;
import com.galdazo.stella.bio.driver.processing.NativeImplProvider;
import com.galdazo.stella.bio.driver.utils.DataHistory;

import java.util.HashMap;

/**
 * Keeps a per-channel history of rms values on its own thread. When a channel's counter wraps, it
 * posts one averaged frame for that channel to the listener on callbackHandler.
 */
public class DataThrottler implements ChannelDataListener {

    private Handler callbackHandler;
    private ChannelDataListener listener;

    private HandlerThread throttlingThread;
    private Handler throttlingHandler;

    /**
     * Frames per channel that are folded into one output frame; a ratio of 1 makes the counter
     * stay at 0, so every frame is passed on.
     */
    private int ratio = 1;
    private int[] counter = new int[ChannelsStatus.MAX_CHANNELS];

    private HashMap<Integer, DataHistory> histories;

    public DataThrottler(int ratio, Handler callbackHandler, ChannelDataListener listener) {
        throttlingThread = new HandlerThread("ThrottlingThread");
        throttlingThread.start();

        this.ratio = ratio;
        this.callbackHandler = callbackHandler;
        this.throttlingHandler = new Handler(throttlingThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                final ChannelData src = (ChannelData) msg.obj;
                // Each channel has its own counter. It cycles from 0 to ratio minus 1.
                counter[src.channel] = (counter[src.channel] + 1) % DataThrottler.this.ratio;
                DataHistory history = histories.get(src.channel);
                if (history == null) {
                    // Created on first use for a channel and kept for later frames.
                    history = NativeImplProvider.getInstance().getDataHistory(100);
                    histories.put(src.channel, history);
                }
                history.add(src.rmsValue);
                if (counter[src.channel] == 0) {
                    final ChannelData pooledObject = ChannelData.FACTORY.getPooledObject();
                    pooledObject.channel = src.channel;
                    // The rms value is the mean of the history collected since the last emission,
                    // but scaledRms comes only from the latest frame.
                    pooledObject.rmsValue = history.average();
                    pooledObject.scaledRms = src.scaledRms;
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFrameReceived(pooledObject);
                        }
                    });
                    // Emptying the history makes each average cover only its own window of ratio
                    // frames.
                    history.clear();
                }
            }
        };
        this.listener = listener;
        histories = new HashMap<>();
    }

    public Handler getHandler() {
        return throttlingHandler;
    }

    @Override
    public void onFrameReceived(ChannelData data) {
        // Frames arriving after stop has ended the throttling thread are ignored.
        if (throttlingHandler.getLooper().getThread().isAlive()) {
            throttlingHandler.obtainMessage(0, 0, 0, data).sendToTarget();
        }
    }

    public void stop() {
        // quitSafely (API 18 and up) still handles messages already due; plain quit drops every
        // pending message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throttlingThread.getLooper().quitSafely();
        } else {
            throttlingThread.getLooper().quit();
        }
    }
}
