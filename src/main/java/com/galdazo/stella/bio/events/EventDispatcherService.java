/*
 * A bound service that holds app profiles loaded from a bundled JSON resource, plus calibrations
 * and custom key profiles kept in a private file. setActiveAppProfile starts a session. It pushes
 * the profile's calibrations to the device service and listens for device events and disconnects.
 * Through KeyboardEmulatorService it then maps each channel's contractions and relaxations to key
 * events according to the channel's mode. endSession undoes all of this, and it runs on a new
 * session, the session timeout, a device disconnect and destroy.
 */
package com.galdazo.stella.bio.events;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.galdazo.stella.bio.AppSettings;
import com.galdazo.stella.bio.R;
import com.galdazo.stella.bio.driver.DefaultDeviceStateListener;
import com.galdazo.stella.bio.driver.DeviceService;
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder;
import com.galdazo.stella.bio.driver.IDeviceService;
import com.galdazo.stella.bio.driver.calibration.ChannelCalibration;
import com.galdazo.stella.bio.driver.events.DeviceEvent;
import com.galdazo.stella.bio.driver.events.DeviceEventListener;
import com.galdazo.stella.bio.driver.events.DeviceEventType;
import com.galdazo.stella.bio.keys.KeyboardEmulatorService;
import com.galdazo.stella.bio.profiles.AppProfile;
import com.galdazo.stella.bio.profiles.AppProfileCalibration;
import com.galdazo.stella.bio.profiles.ChannelConfig;
import com.galdazo.stella.bio.profiles.CustomProfile;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds the app profiles, their calibrations and the custom key profiles, and during an app session
 * turns the device's muscle events into key presses sent by the keyboard emulator.
 */
public class EventDispatcherService extends Service {

    private static final String TAG = EventDispatcherService.class.getSimpleName();
    private static final String PROFILES_FILE = "profiles.map";
    private static final String DEFAULT_PROFILE = "default";
    private static final long REPEAT_MILLIS = 200;

    /**
     * Static so other code can check for a running session through isInApp without binding.
     * Volatile because those readers may be on other threads.
     */
    private static volatile boolean inApp;

    private final LocalBinder binder = new LocalBinder();
    /**
     * Main-looper handler for the session timeout and key repeats, and the one passed when the
     * event listener is registered.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<AppProfile> appProfiles;
    /**
     * Both maps start empty, and readProfiles replaces them when a stored file is read.
     */
    private HashMap<String, AppProfileCalibration> calibrations = new HashMap<>();
    private LinkedHashMap<String, CustomProfile> customProfiles = new LinkedHashMap<>();

    private IDeviceService deviceService;
    private AppProfile activeProfile;
    /**
     * Holds one repeating key runnable per channel for REPEAT mode; endSession clears it.
     */
    private final HashMap<Integer, Runnable> repeating = new HashMap<>();
    /** Channels contracted in this session: a relaxation counts only after one. */
    private final HashSet<Integer> contractedChannels = new HashSet<>();

    public class LocalBinder extends Binder {
        public EventDispatcherService getService() {
            return EventDispatcherService.this;
        }
    }

    private final ServiceConnection deviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Null until connected, and setActiveAppProfile refuses to start a session without it.
            deviceService = ((DeviceServiceLocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            deviceService = null;
        }
    };

    private final DeviceEventListener eventListener = new DeviceEventListener() {
        @Override
        public void onEvent(DeviceEvent event) {
            dispatch(event);
        }
    };

    private final DefaultDeviceStateListener stateListener = new DefaultDeviceStateListener() {
        @Override
        public void onDisconnected() {
            endSession();
        }
    };

    private final Runnable sessionTimeout = new Runnable() {
        @Override
        public void run() {
            endSession();
        }
    };

    public static boolean isInApp() {
        return inApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The bundled array is copied into an ArrayList so the list can be changed later.
        // getAppProfiles returns this same list.
        AppProfile[] bundled = new Gson().fromJson(
                new InputStreamReader(getResources().openRawResource(R.raw.profiles)), AppProfile[].class);
        appProfiles = new ArrayList<>(Arrays.asList(bundled));
        // Stored data is read here, before any client's binding is served.
        readProfiles();
        bindService(new Intent(this, DeviceService.class), deviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        endSession();
        unbindService(deviceConnection);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    public List<AppProfile> getAppProfiles() {
        return appProfiles;
    }

    public AppProfile getAppProfile(String id) {
        if (id == null) return null;
        for (AppProfile profile : appProfiles) {
            if (id.equals(profile.id)) return profile;
        }
        return null;
    }

    public AppProfileCalibration getCalibration(AppProfile profile) {
        return calibrations.get(profile.id);
    }

    public boolean isCalibrated(AppProfile profile) {
        return calibrations.containsKey(profile.id);
    }

    public void storeCalibration(AppProfile profile, AppProfileCalibration calibration) {
        calibrations.put(profile.id, calibration);
    }

    public List<String> getProfiles() {
        // Creating the default profile on demand means the returned names always include it.
        getCustomProfile(DEFAULT_PROFILE);
        return new ArrayList<>(customProfiles.keySet());
    }

    public CustomProfile getCustomProfile(String name) {
        // A missing name is created and kept, so lookups also add profiles. They reach the file
        // only on the next storeProfiles.
        CustomProfile profile = customProfiles.get(name);
        if (profile == null) {
            profile = new CustomProfile(name);
            customProfiles.put(name, profile);
        }
        return profile;
    }

    public void removeCustomProfile(String name) {
        customProfiles.remove(name);
    }

    public ChannelConfig getChannelConfig(String profile, int channel) {
        CustomProfile custom = getCustomProfile(profile == null ? DEFAULT_PROFILE : profile);
        // Channel configs are also created on first request, and the stored object is returned, so
        // callers edit it in place.
        ChannelConfig config = custom.channels.get(channel);
        if (config == null) {
            config = new ChannelConfig();
            custom.channels.put(channel, config);
        }
        return config;
    }

    /**
     * Writes the calibrations and custom profiles to the app's private files.
     */
    public void storeProfiles() {
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(PROFILES_FILE, MODE_PRIVATE))) {
            // The write order must match readProfiles: calibrations first, then custom profiles.
            // Failures are only logged.
            out.writeObject(calibrations);
            out.writeObject(customProfiles);
        } catch (Exception e) {
            Log.e(TAG, "Unable to store profiles", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void readProfiles() {
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(PROFILES_FILE))) {
            calibrations = (HashMap<String, AppProfileCalibration>) in.readObject();
            // If the first object reads but this one fails, calibrations are replaced while custom
            // profiles stay empty.
            customProfiles = (LinkedHashMap<String, CustomProfile>) in.readObject();
        } catch (java.io.FileNotFoundException e) {
            // No file is the normal first-run case, and the empty maps are kept.
            Log.i(TAG, "No stored profiles");
        } catch (Exception e) {
            Log.e(TAG, "Bad profiles file", e);
        }
    }

    /**
     * Starts the session of an app: its calibrations go to the device, and its muscle events become
     * keys until the settings' time has passed or the device disconnects.
     */
    public void setActiveAppProfile(String id, AppSettings settings) {
        // Clearing any earlier session first leaves at most one set of listeners and repeats.
        endSession();
        AppProfile profile = getAppProfile(id);
        if (profile == null || deviceService == null) {
            Log.e(TAG, "Unable to start the session of " + id);
            return;
        }
        AppProfileCalibration calibration = getCalibration(profile);
        if (calibration != null) {
            // Every channel calibration of the profile is pushed before events are listened to.
            for (ChannelCalibration channel : calibration.channels.values()) {
                deviceService.setCalibration(channel);
            }
        }
        activeProfile = profile;
        inApp = true;
        deviceService.registerDeviceEventListener(handler, eventListener);
        deviceService.registerStateListener(stateListener);
        // Example: a start delay of 3000 ms and a time of 60000 ms end the session after 63000 ms.
        // A time of 0, or no settings, means no timeout.
        if (settings != null && settings.getTime() > 0) {
            handler.postDelayed(sessionTimeout, settings.getStartDelay() + settings.getTime());
        }
    }

    private void endSession() {
        handler.removeCallbacks(sessionTimeout);
        for (Runnable r : repeating.values()) handler.removeCallbacks(r);
        repeating.clear();
        contractedChannels.clear();
        // Listeners are registered only after activeProfile is set, so activeProfile shows whether
        // there is anything to unregister.
        if (activeProfile != null && deviceService != null) {
            deviceService.unregisterDeviceEventListener(eventListener);
            deviceService.unregisterStateListener(stateListener);
        }
        activeProfile = null;
        inApp = false;
    }

    private void dispatch(DeviceEvent event) {
        if (activeProfile == null) return;
        // Every event type other than CONTRACTED is treated as a relaxation below.
        boolean contracted = event.type == DeviceEventType.CONTRACTED;
        // The calibration pushed at the start turns the uncalibrated reading (about 1.0) into a
        // RELAXED event that no muscle made.
        if (contracted) {
            // Adding to a set is idempotent, so repeated contractions still let only one
            // relaxation through.
            contractedChannels.add(event.channel);
        } else if (!contractedChannels.remove(event.channel)) {
            // A relaxation passes only by removing its channel's mark. Without an unanswered
            // contraction it is dropped here.
            return;
        }
        // Config is looked up per channel: first in the active app's custom profile, keyed by
        // package name, then in the default profile.
        CustomProfile custom = customProfiles.get(activeProfile.packageName);
        ChannelConfig config = custom != null ? custom.channels.get(event.channel) : null;
        if (config == null) {
            config = getCustomProfile(DEFAULT_PROFILE).channels.get(event.channel);
        }
        if (config == null || config.keyCodes.isEmpty()) return;
        switch (config.mode) {
            case SINGLE:
                if (contracted) press(config.keyCodes);
                break;
            case SINGLE_INVERTED:
                if (!contracted) press(config.keyCodes);
                break;
            case HOLD:
                // Key down on contraction and key up on relaxation keep the keys held for as long
                // as the muscle is contracted.
                for (int code : config.keyCodes) {
                    KeyboardEmulatorService.sendKey(contracted ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code);
                }
                break;
            case REPEAT:
                // Null stops the channel's repetition on relaxation.
                repeat(event.channel, contracted ? config.keyCodes : null);
                break;
            case REVERSIBLE:
                // Example with keys [A, B]: a contraction presses A and the relaxation presses B.
                // With only one key, the relaxation sends nothing.
                int index = contracted ? 0 : 1;
                if (index < config.keyCodes.size()) press(config.keyCodes.subList(index, index + 1));
                break;
        }
    }

    private void press(List<Integer> codes) {
        for (int code : codes) {
            // Each key gets its down and up before the next key starts.
            KeyboardEmulatorService.sendKey(KeyEvent.ACTION_DOWN, code);
            KeyboardEmulatorService.sendKey(KeyEvent.ACTION_UP, code);
        }
    }

    /**
     * Presses the keys now and then every REPEAT_MILLIS until called with null.
     */
    private void repeat(int channel, final List<Integer> codes) {
        // Any earlier runnable of the channel is cancelled first, so a second contraction does not
        // start a second repeat.
        Runnable old = repeating.remove(channel);
        if (old != null) handler.removeCallbacks(old);
        if (codes == null) return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                press(codes);
                handler.postDelayed(this, REPEAT_MILLIS);
            }
        };
        repeating.put(channel, r);
        // Running it directly makes the first press immediate. Each run schedules the next, so
        // removing the callback stops the chain.
        r.run();
    }
}
