/*
 * Drives a USB serial device and turns its byte stream into validated 11-byte data frames. init
 * opens and configures the port, then startThreads runs two threads around one 500000-byte
 * PipedBuffer: a reader copies raw serial bytes into it, and a parser takes fixed 11-byte frames
 * out of it. Frames that pass a CRC check are cloned once for each registered FrameBatcher; each
 * batcher groups them into buckets and sends those to its Handler. Counters that the reader and
 * parser update feed a stats report to the state listener at most once per second. close, or
 * closeForced, closes the port, which ends both loops.
 */
package com.galdazo.stella.bio.driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.galdazo.stella.bio.driver.data.DataFrame;
import com.galdazo.stella.bio.driver.data.FrameBucket;
import com.galdazo.stella.bio.driver.data.PooledObject;
import com.galdazo.stella.bio.driver.data.PooledObjectFactory;
import com.galdazo.stella.bio.driver.usb.SerialPort;
import com.galdazo.stella.bio.driver.utils.Crc;
import com.galdazo.stella.bio.driver.utils.PipedBuffer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Communicates with the connected device.
 *
 * <p>Configures serial communication parameters and uses them to set up a data buffer for data transfer.</p>
 *
 * <p>Contains a method to start the internal data streaming thread.</p>
 *
 * @see SerialPort
 * @see PipedBuffer
 */
public class DeviceDriver {
    public static final int STATS_UPDATE_INTERVAL_MS = 1000;

    private static final String logTag = DeviceDriver.class.getSimpleName();
    private final SerialPort serialPort;
    private final UsbDevice usbDevice;
    /**
     * A copy-on-write list lets the parser thread iterate it while other threads register or
     * unregister handlers.
     */
    private List<FrameBatcher> frameListeners;
    /**
     * volatile because the reader and parser threads read it while closeForced may clear it from
     * another thread.
     */
    private volatile DeviceStateListener stateListener;
    private long lastStatsTime;
    private int framesAtLastStats;
    private long bytesAtLastStats;
    private long bytesReceived;
    private long bufferedBytes;
    private int validFrames;
    private int invalidFrames;
    private volatile boolean connected;
    /**
     * When true, a bad frame is handled by pulsing DTR and flushing all buffered bytes; when
     * false, the parser slides through the stream one byte at a time until the CRC matches.
     */
    private boolean dtrResetOnResync = true;
    private PooledObjectFactory<DataFrame> framePool = new PooledObjectFactory() {
        @Override
        public PooledObject newInstance() {
            return createFrame();
        }

        public DataFrame createFrame() {
            return new DataFrame();
        }
    };

    public DeviceDriver(Context context, UsbDevice usbDevice, DeviceStateListener stateListener) {
        this.usbDevice = usbDevice;
        this.stateListener = stateListener;
        this.frameListeners = new CopyOnWriteArrayList<>();

        serialPort = new SerialPort(context, usbDevice);
    }

    /**
     * Runs on the parser thread. Stats come from deltas since the last report: over 1500 ms with
     * 300 new frames, framesPerSecond is 200. bufferLevel is a percentage of the 500000-byte pipe,
     * so 125000 buffered bytes give 25.
     */
    private void dispatchFrame(DataFrame frame) {
        long now = System.currentTimeMillis();
        long interval = now - lastStatsTime;
        if (interval > STATS_UPDATE_INTERVAL_MS) {
            double deltaFrames = (validFrames + invalidFrames) - framesAtLastStats;
            double seconds = interval / 1000.0;
            double deltaBytes = bytesReceived - bytesAtLastStats;
            DeviceStats stats = new DeviceStats();
            stats.validFrames = validFrames;
            stats.invalidFrames = invalidFrames;
            stats.framesPerSecond = deltaFrames / seconds;
            stats.bytesPerSecond = deltaBytes / seconds;
            stats.bufferLevel = (long) (bufferedBytes * 100.0 / 500000.0);
            stats.activeChannels = frame.dataLength;

            if (stateListener != null) {
                stateListener.onStats(stats);
            }

            lastStatsTime = now;
            framesAtLastStats = validFrames + invalidFrames;
            bytesAtLastStats = bytesReceived;
        }

        // Each batcher gets its own clone, so the pooled original can be discarded right after.
        for (int i = 0; i < frameListeners.size(); i++) {
            frameListeners.get(i).addFrame(frame.clone());
        }

        frame.discard();
    }

    /**
     * Blocks until all 11 bytes of a frame are read, since one read may return fewer; a negative
     * count means the pipe is broken and the loop stops.
     */
    private void parseStream(PipedBuffer in) {
        // A frame is 11 bytes, the last one being the CRC
        byte[] frame = new byte[11];
        boolean frameValid = false;

        while (serialPort.isOpened()) {
            int read = 0;
            do {
                int count = in.read(frame, read, frame.length - read);
                if (count < 0) {
                    Log.e(logTag, "Broken input pipe");
                    return;
                }
                read += count;
            } while (read < 11);

            frameValid = parseFrame(frame);
            bufferedBytes = in.available();
            if (!frameValid) {

                if (stateListener != null) {
                    stateListener.onSynchronizing();
                }
                // Drops DTR and clears both the serial receive buffer and the pipe; the pipe is
                // cleared again after the 200 ms pause to remove bytes that the reader thread
                // stored during it, and then DTR is raised again.
                if (dtrResetOnResync) {
                    serialPort.clrDtr();
                    try {
                        serialPort.clearRx();
                    } catch (IOException e) {
                        Log.e(logTag, "Serial port reset error", e);
                    }
                    Log.i(logTag, "Resync after " + in.available() + "b");
                    in.clear();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    in.clear();
                    serialPort.setDtr();
                } else {
                    // Shifts the 11-byte window left by one and appends the next byte until the
                    // CRC of the first 10 bytes equals the 11th. The matched window is not
                    // dispatched; the next pass reads a fresh 11 bytes from there.
                    int at = 0;
                    while (!frameValid) {
                        // shift and read +1
                        for (int i = 0; i < frame.length - 1; i++) {
                            frame[i] = frame[i + 1];
                        }
                        frame[frame.length - 1] =  (byte) in.read();
                        at++;

                        if (Crc.calculate(frame, frame.length -1 ) == frame[frame.length -1]) {
                            frameValid = true;
                        }
                    }
                    Log.i(logTag, "Resync after " + at + "b");
                }

                if (stateListener != null) {
                    stateListener.onReady();
                }
            }
        }
    }

    /**
     * Computes the CRC over every byte except the last and compares it to the CRC stored in the
     * parsed frame; a dataLength above MAX_CHANNELS (8) is rejected too.
     */
    private boolean validateFrame(DataFrame frame, byte[] data) {
        int crc = Crc.calculate(data, data.length-1);
        if (frame.discarded) {
            throw new RuntimeException("Already discarded");
        }
        if (crc != frame.crc) {
            Log.e(logTag, " Invalid CRC: " + crc + "!=" + frame.crc);
            return false;
        } else {
            if (frame.dataLength > ChannelsStatus.MAX_CHANNELS) {
                Log.e(logTag, "Bad length " + (int) frame.dataLength);
                return false;
            }
        }
        return true;
    }

    /**
     * A valid frame passes to dispatchFrame, which discards it; an invalid one is discarded here.
     */
    private boolean parseFrame(byte[] data) {
        DataFrame frame = framePool.getPooledObject();
        if (frame.parse(data)) {
            boolean valid = validateFrame(frame, data);
            if (valid) {
                validFrames++;
                dispatchFrame(frame);
                return true;
            } else {
                invalidFrames++;
                frame.discard();
                return false;
            }
        }
        return false;
    }

    /**
     * Pulses RTS with a polarity chosen by device type (EAN0 high then low, EAN1 low then high),
     * then pulses DTR low for 200 ms; an interrupt skips the remaining steps.
     */
    private void resetDevice() {
        try {
            switch (getDeviceType()) {
                case EAN0:
                    serialPort.setRts();
                    Thread.sleep(200);
                    serialPort.clrRts();
                    break;
                case EAN1:
                    serialPort.clrRts();
                    Thread.sleep(200);
                    serialPort.setRts();
                    break;
                default:
                    break;
            }
            serialPort.clrDtr();
            Thread.sleep(200);
            serialPort.setDtr();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the reader thread with the highest process priority. A DTR pulse starts
     * transmission, then 32768-byte chunks are copied into the pipe until the port closes.
     */
    private void readStream(PipedBuffer out) throws IOException, InterruptedException {
        Process.setThreadPriority(-20);

        byte[] data = new byte[32768];

        long lastReportTime = System.currentTimeMillis();

        serialPort.clrDtr();
        Thread.sleep(200);
        serialPort.setDtr();

        long bytesTotal = 0;
        long bytesLastTotal = 0;
        while (serialPort.isOpened()) {
            int read = serialPort.read(data);
            if (read > 0) {
                bytesReceived += read;
                int written = out.write(data, 0, read);
                // A negative write count means the pipe is full; all buffered bytes are then
                // dropped.
                if (written < 0) {
                    Log.d(logTag, "Buffer full");
                    out.clear();
                }
            }

            bytesTotal += read;
            long now = System.currentTimeMillis();
            // Every 10 s: log the read rate, reset the device if no bytes arrived in that window,
            // and ask for status again.
            if (now - lastReportTime > 10000) {
                Log.i(logTag, String.format("Read speed %.2f rd=%d awaiting=%d", (bytesTotal - bytesLastTotal) / ((now - lastReportTime) / 1000.0), read, out.available()));
                if (bytesTotal == bytesLastTotal) {
                    Log.i(logTag, "No data. Restart transmission");
                    resetDevice();
                }
                requestStatus();
                bytesLastTotal = bytesTotal;
                lastReportTime = now;
            }

            if (read < 0) {
                Log.e(logTag, "Read error " + read);
            }
        }
    }

    /**
     * Sends a VERSION_FRAME addressed to MASTER_DEVICE with no payload; a short write is only
     * logged.
     */
    private void requestStatus() {
        DataFrame frame = new DataFrame();
        frame.id = DataFrame.MASTER_DEVICE;
        frame.command = DataFrame.VERSION_FRAME;
        frame.dataLength = 0;
        byte[] bytes = frame.toBytes();
        int bytesWritten = serialPort.write(bytes, 0, bytes.length);
        if (bytesWritten != bytes.length) {
            Log.i(logTag, "Not enough data sent " + bytesWritten);
        }
    }

    /**
     * Both threads share one buffer: the reader writes to it and the parser reads from it.
     */
    private void startThreads() {
        final PipedBuffer buffer = new PipedBuffer(500000);

        Log.i(logTag, "Starting read loop");
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    connected = true;
                    readStream(buffer);
                } catch (Exception e) {
                    Log.e(logTag, "Data read error", e);
                } finally {
                    buffer.destroy();
                    DeviceStateListener listener = stateListener;
                    if (listener != null) {
                        Log.i(logTag, "Sending device disconnected");
                        listener.onDisconnected();
                    }
                    if (serialPort != null) {
                        serialPort.clrDtr();
                        serialPort.close();
                    }
                    connected = false;
                }
            }
        };
        t.setName("DeviceDataReader");
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();

        t = new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                parseStream(buffer);
                buffer.destroy();
            }
        };
        t.setName("DeviceDataParser");
        t.setPriority(Thread.MAX_PRIORITY - 2);
        t.start();
    }

    /**
     * Both thread loops test isOpened, so closing the port ends them on their next check.
     */
    public void close() {
        try {
            if (serialPort != null) {
                serialPort.close();
            }
        } catch (Exception e) {
            Log.e(logTag, "Close driver failed.", e);
        }
    }

    public void closeForced() {
        // Clears the listener before closing, then notifies disconnect at once. The reader thread's
        // finally then sees null and sends no second onDisconnected.
        DeviceStateListener listener = stateListener;
        stateListener = null;
        close();
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    public DeviceInfo getDeviceInfo() {
        return serialPort != null ? serialPort.getDeviceInfo() : null;
    }

    public DeviceType getDeviceType() {
        DeviceInfo deviceInfo = getDeviceInfo();
        // Only a device name beginning with "EAN0" selects EAN0; missing info or any other name
        // gives EAN1.
        return deviceInfo != null && deviceInfo.name != null && deviceInfo.name.startsWith("EAN0") ? DeviceType.EAN0 : DeviceType.EAN1;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * Must run before any frames flow: open, 10 ms latency, 1000000 baud, flow control, an 800 ms
     * settle, an RTS level by device type, and only then the threads and the first status request.
     * An IOException is logged and no threads start.
     */
    public void init() {
        try {
            serialPort.open();
            serialPort.setLatencyTimer(10);
            serialPort.setBaudRate(1000000);
            serialPort.setFlowControl();
            Thread.sleep(800);

            switch (getDeviceType()) {
                case EAN0:
                    serialPort.clrRts();
                    break;
                case EAN1:
                    serialPort.setRts();
                    break;
                default:
                    break;
            }
            startThreads();
            requestStatus();
            if (stateListener != null) {
                stateListener.onReady();
            }
        } catch (IOException e) {
            Log.e(logTag, "Unable to open device", e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the state of the internal data thread.
     *
     * @return {@code true} if the data stream is active, {@code false} otherwise
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Duplicate checks are not made, so registering one handler twice creates two batchers and
     * delivers each bucket twice.
     */
    public void registerFrameListener(Handler handler) {
        frameListeners.add(new FrameBatcher(handler));
    }

    /**
     * The loop keeps the last match; any frames in that batcher's unfilled bucket are dropped with
     * it.
     */
    public void unregisterFrameListener(Handler handler) {
        FrameBatcher found = null;
        for (FrameBatcher ln : frameListeners) {
            if (ln.handler == handler) {
                found = ln;
            }
        }
        if (found != null) {
            frameListeners.remove(found);
        }
    }



    /**
     * Used only from the parser thread. Collects cloned frames into pooled buckets created with
     * capacity 10.
     */
    static class FrameBatcher {
        public FrameBucket bucket;
        public final Handler handler;
        private PooledObjectFactory<FrameBucket> bucketPool = new PooledObjectFactory() {

            public FrameBucket createBucket() {
                return new FrameBucket(10);
            }

            @Override
            public PooledObject newInstance() {
                return createBucket();
            }
        };

        private FrameBatcher(Handler handler) {
            this.handler = handler;
        }

        public void addFrame(DataFrame frame) {
            if (bucket == null) {
                bucket = bucketPool.getPooledObject();
                bucket.clear();
            }
            if (!bucket.isFull()) {
                bucket.add(frame);
            }
            if (bucket.isFull()) {
                // The handler receives a clone as message what=1; the local bucket is discarded
                // and a new one is taken on the next frame.
                handler.obtainMessage(1, 0, 0, bucket.clone()).sendToTarget();
                bucket.discard();
                bucket = null;
            }
        }
    }
}
