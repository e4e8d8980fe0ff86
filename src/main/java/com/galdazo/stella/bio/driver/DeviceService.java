/*
 * Finds a supported USB device, obtains permission for it and keeps a DeviceDriver open for it.
 * The device can come from the start intent, a scan of attached devices or an attach broadcast.
 * Frames reach processingHandler on a dedicated high-priority HandlerThread as FrameBucket
 * messages. There, channel frames go through FrameDecoder to SignalProcessor, and version frames
 * fill the shared DeviceInfo. State, channel-data and event callbacks fan out through
 * MultiListener proxies, and each bound client gets its own IDeviceService whose callbacks are
 * posted to the thread that bound it. onCreate must build the listeners before the processor,
 * decoder and thread that use them.
 */
package com.galdazo.stella.bio.driver;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galdazo.stella.bio.driver.calibration.Calibrator;
import com.galdazo.stella.bio.driver.calibration.ChannelCalibration;
import com.galdazo.stella.bio.driver.data.ChannelDataListener;
import com.galdazo.stella.bio.driver.data.DataFrame;
import com.galdazo.stella.bio.driver.data.FrameBucket;
import com.galdazo.stella.bio.driver.data.FrameDecoder;
import com.galdazo.stella.bio.driver.events.DeviceEventListener;
import com.galdazo.stella.bio.driver.events.EventGenerator;
import com.galdazo.stella.bio.driver.processing.SignalProcessor;
import com.galdazo.stella.bio.driver.usb.UsbDeviceChecker;
import com.galdazo.stella.bio.driver.utils.MultiHandlerListener;
import com.galdazo.stella.bio.driver.utils.MultiListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class DeviceService extends Service {

    private static final String logTag = "DeviceService";

    private DeviceServiceLocalBinder binder = new DeviceServiceLocalBinder(this);
    private UsbDevice usbDevice;
    private DeviceDriver driver;
    /**
     * Set once a permission dialog has been requested, so that repeated attach or start events
     * don't ask again; detach handling clears it.
     */
    private boolean permissionRequested;
    /**
     * Service-wide fan-out of state callbacks: the driver and the frame decoder call its proxy,
     * and every bound client's own MultiListener proxy is registered on it.
     */
    private MultiListener<DeviceStateListener> stateListeners;
    private ChannelMultiListener channelDataListeners;
    private PendingIntent permissionIntent;
    /**
     * One shared instance: updateDeviceInfo copies name and serialNumber from the driver, while
     * version frames on the processing thread fill subtype, type, hardware, software and
     * serialNumberValue.
     */
    private DeviceInfo deviceInfo;
    private Handler processingHandler;
    private HandlerThread processingThread;
    private FrameDecoder frameDecoder;
    private SignalProcessor signalProcessor;
    private Calibrator calibrator;
    private MultiHandlerListener<DeviceEventListener> eventListeners;
    private EventGenerator eventGenerator;

    /**
     * findSupportedDevice accepts this vendor/product pair, or one other pair, among devices that
     * UsbDeviceChecker supports.
     */
    public static final int DEVICE_VID = 0x403;
    public static final int DEVICE_PID = 0x6001;

    private BroadcastReceiver attachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            Log.i(logTag, "Device attached: " + device);
            // The attached device is handled 500 ms later on the processing thread, not on the
            // thread that delivered the broadcast.
            processingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleDevice(device);
                }
            }, 500);
        }
    };

    private BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Detach events for any device other than the one in use are ignored. A supported
            // device detached while none is in use, e.g. after permission was denied, clears the
            // flag so that its next attach asks again.
            if (usbDevice == null || !usbDevice.equals(dev)) {
                if (usbDevice == null && UsbDeviceChecker.isSupportedDevice(dev)) {
                    permissionRequested = false;
                }
                return;
            }

            Log.i(logTag, "Device disconnected");
            synchronized (DeviceService.this) {
                permissionRequested = false;
                driver.close();
                usbDevice = null;
                driver = null;
            }
        }
    };


    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            Log.i(logTag, "Permission received");
            boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            // On a denial nothing changes and permissionRequested stays set, so the device is only
            // asked about again after it is detached.
            if (permissionGranted) {
                usbDevice = dev;
                connectDriver();
            }
        }
    };


    /**
     * Ignores unsupported devices; without permission it requests it at most once per
     * permissionRequested cycle, and with permission it connects at once.
     */
    private void handleDevice(UsbDevice device) {
        if (!UsbDeviceChecker.isSupportedDevice(device)) {
            Log.d(logTag, "Not an FTDI device "+device);

            return;
        }

        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        if (usbManager == null) {
            Log.w(logTag, "Unable to obtain UsbManager.");
            return;
        }

        if (!usbManager.hasPermission(device)) {
            if (!permissionRequested) {
                Log.i(logTag, "No permission found. Asking for it.");
                usbManager.requestPermission(device, permissionIntent);
                permissionRequested = true;
            }
        } else {
            Log.i(logTag, "Permission is already granted.");
            usbDevice = device;
            connectDriver();
        }
    }


    /**
     * Runs under the service's monitor. A driver already bound to usbDevice is kept as is, so
     * repeated attach, start or permission events for the same device don't reopen it.
     */
    private synchronized void connectDriver() {
        if (driver != null && driver.getUsbDevice().equals(usbDevice)) {
            // Driver is working. Do nothing.
            Log.i(logTag, "Driver is working. Do nothing.");
            return;
        }

        if (driver != null && driver.isConnected()) {
            driver.close();
        }

        // The driver gets the stateListeners proxy, so its state callbacks reach the internal
        // listener, EventGenerator and every bound client.
        driver = new DeviceDriver(this, usbDevice, stateListeners.call());
        // Device info is read from the new driver before onConnected, so listeners receive the
        // current name and serial; init() only runs after they have been told.
        DeviceInfo devInfo = updateDeviceInfo();
        stateListeners.call().onConnected(devInfo);
        driver.init();
        // From here the driver hands its frames to processingHandler, whose handleMessage expects
        // a FrameBucket in msg.obj.
        driver.registerFrameListener(processingHandler);

        Intent intent = new Intent("com.galdazo.stella.bio.driver.DEVICE_READY");
        intent.putExtra("deviceSerial", devInfo.serialNumber);
        intent.putExtra("deviceName", devInfo.name);
        sendBroadcast(intent);
    }


    /**
     * Returns the same DeviceInfo object on every call, so holders see later updates from version
     * frames too; without a driver only the existing fields are returned.
     */
    private synchronized DeviceInfo updateDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }

        if (driver != null) {
            DeviceInfo info = driver.getDeviceInfo();
            deviceInfo.serialNumber = info.serialNumber;
            deviceInfo.name = info.name;

        }

        return deviceInfo;
    }


    /**
     * Returns the first device that both passes UsbDeviceChecker and matches one of the two
     * vendor/product pairs, or null. HashMap iteration order decides which device wins when
     * several match.
     */
    private UsbDevice findSupportedDevice() {
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        try {
            // Find the desired device.
            Log.i(logTag, "Checking USB devices");
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            if (devices == null || devices.isEmpty()) {
                Log.i(logTag, "No USB devices found");
                return null;
            }

            for (UsbDevice d : devices.values()) {
                Log.i(logTag, "Found USB device " + d);

                if (UsbDeviceChecker.isSupportedDevice(d)) {
                    if (d.getVendorId() == DEVICE_VID && d.getProductId() == DEVICE_PID) {
                        return d;
                    } else if (d.getVendorId() == 0x239A && d.getProductId() == 0x800C) {
                        return d;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Find USB device error", e);
        }

        return null;
    }


    /**
     * Called once per bind. It builds a client-side MultiListener that posts to uiHandler and
     * registers its proxy on stateListeners, so service events reach this client's listeners on
     * its own thread.
     */
    IDeviceService createServiceInterface() {
        // The no-argument Handler binds to the calling thread's Looper, so the caller must be a
        // Looper thread such as the main thread.
        final Handler uiHandler = new Handler();
        final MultiListener<DeviceStateListener> clientMultiStateListener =
                new MultiListener<>(uiHandler, DeviceStateListener.class);
        stateListeners.register(clientMultiStateListener.call());

        return new IDeviceService() {
            @Override
            public synchronized boolean isConnected() {
                return driver != null && driver.isConnected();
            }

            @Override
            public ChannelCalibration getCalibrationData(int channel) {
                return calibrator.getCalibration(channel);
            }

            @Override
            public void setCalibration(ChannelCalibration calibration) {
                calibrator.setCalibration(calibration);
            }

            @Override
            public void registerStateListener(final DeviceStateListener listener) {
                clientMultiStateListener.register(listener);

                // A listener registered after the device is already running still gets onReady,
                // posted so that it arrives on the client thread after registration returns.
                synchronized (DeviceService.this) {
                    if (driver != null && driver.isConnected()) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReady();
                            }
                        });
                    }
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // frameDecoder is read when the runnable runs, so the listener gets the
                        // channel status current at that moment.
                        if (frameDecoder != null) {
                            listener.onChannelStatusChanged(frameDecoder.getAllChannelsStatus());
                        }
                    }
                });
            }

            @Override
            public void unregisterStateListener(DeviceStateListener listener) {
                clientMultiStateListener.unregister(listener);
            }


            @Override
            public DeviceInfo getDeviceInfo() {
                // Without a device a fresh empty DeviceInfo is returned, not the shared one.
                return usbDevice != null ? updateDeviceInfo() : new DeviceInfo();
            }


            @Override
            public void resetSignalStats() {
                if (signalProcessor != null) {
                    signalProcessor.reset();
                }
            }

            @Override
            public ChannelsStatus getChannelsStatus() {
                return frameDecoder.getAllChannelsStatus();
            }

            @Override
            public void registerChannelDataListener(Handler handler, ChannelDataListener listener) {
                // A null handler means callbacks run on the thread that bound the service.
                if (handler == null) {
                    handler = uiHandler;
                }

                channelDataListeners.register(handler, listener);
            }

            @Override
            public void unregisterChannelDataListener(ChannelDataListener listener) {
                channelDataListeners.unregister(listener);
            }

            @Override
            public void registerDeviceEventListener(Handler handler, DeviceEventListener listener) {
                if (handler == null) {
                    handler = uiHandler;
                }

                eventListeners.register(handler, listener);
            }

            @Override
            public void unregisterDeviceEventListener(DeviceEventListener listener) {
                eventListeners.unregister(listener);
            }
        };
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Both fan-outs must exist before SignalProcessor and FrameDecoder, which receive their
        // proxies in their constructors.
        stateListeners = new MultiListener<>(DeviceStateListener.class);
        channelDataListeners = new ChannelMultiListener();

        calibrator = new Calibrator(this);
        signalProcessor = new SignalProcessor(channelDataListeners.call(), calibrator);

        // Channel status changes feed the signal processor, and a disconnect clears the decoder's
        // per-channel status.
        stateListeners.register(new DefaultDeviceStateListener() {
            @Override
            public void onChannelStatusChanged(ChannelsStatus status) {
                signalProcessor.onChannelStatus(status);
            }

            @Override
            public void onDisconnected() {
                // frameDecoder is assigned below; the field is read only when a disconnect is
                // reported.
                frameDecoder.clearChannelStatus();
            }
        });

        frameDecoder = new FrameDecoder(signalProcessor, stateListeners.call());
        eventListeners = new MultiHandlerListener<>(DeviceEventListener.class);
        eventGenerator = new EventGenerator(eventListeners.call());
        // EventGenerator listens to both decoded channel data and state changes, and reports
        // through eventListeners.
        channelDataListeners.register(null, eventGenerator);
        stateListeners.register(eventGenerator);

        processingThread = new HandlerThread("DataProcessor") {
            @Override
            protected void onLooperPrepared() {
                // -20 is the lowest nice value, the most favourable scheduling the call accepts.
                android.os.Process.setThreadPriority(-20);
                super.onLooperPrepared();
            }
        };

        // The thread must be started first; getLooper() waits for its Looper and returns null for
        // a thread that was never started.
        processingThread.start();

        processingHandler = new Handler(processingThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                FrameBucket bucket = (FrameBucket) msg.obj;
                for (int i = 0; i < bucket.length; i++) {
                    DataFrame frame = bucket.frames[i];

                    // Frames handled by the frame decoder
                    if (frame.id == DataFrame.EMG_DEVICE &&
                            (frame.command >= FrameDecoder.CHANNEL_0_1 && frame.command <= FrameDecoder.CHANNEL_6_7 ||
                                    frame.command == DataFrame.CHANNEL_STATUS_FRAME)) {
                        frameDecoder.onFrameReceived(frame);
                    }

                    // Device info
                    if (frame.command == DataFrame.VERSION_FRAME) {
                        ByteBuffer buf = ByteBuffer.wrap(frame.data).order(ByteOrder.LITTLE_ENDIAN);
                        if (deviceInfo == null) {
                            deviceInfo = new DeviceInfo();
                        }

                        deviceInfo.subtype = buf.get();
                        deviceInfo.type = buf.get();
                        deviceInfo.hardware = buf.get();
                        deviceInfo.software = buf.get();
                        deviceInfo.serialNumberValue = buf.getInt();
                    }
                }

                // The bucket is discarded only after every frame in it has been handed on.
                bucket.discard();
            }
        };


        IntentFilter intentFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(detachReceiver, intentFilter);

        intentFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(attachReceiver, intentFilter);

        intentFilter = new IntentFilter("com.galdazo.stella.bio.app.USB_PERMISSION");
        registerReceiver(permissionReceiver, intentFilter);

        // Its action matches the filter registered above, so the result of requestPermission
        // arrives at permissionReceiver.
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.galdazo.stella.bio.app.USB_PERMISSION"), 0);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Receivers are removed before the thread quits and the driver closes, so no new attach
        // work is posted to a stopped Looper.
        unregisterReceiver(permissionReceiver);
        unregisterReceiver(attachReceiver);
        unregisterReceiver(detachReceiver);
        processingThread.quit();
        synchronized (this) {
            if (driver != null) {
                driver.close();
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UsbDevice device = null;

        if (intent != null) {
            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        }

        synchronized (this) {
            // A start for the device the current driver already serves is a no-op.
            if (driver != null && driver.getUsbDevice().equals(device)) {
                return START_STICKY;
            }
        }

        // With no device in the intent, including the null intent of a sticky restart, attached
        // devices are scanned.
        if (device == null) {
            device = findSupportedDevice();
        }
        Log.i(logTag, "Service stated. Device found=" + device);

        if (device != null) {
            handleDevice(device);
        }

        return START_STICKY;
    }
}
