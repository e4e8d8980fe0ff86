/*
 * Calibrates each control channel of an app profile with a timed, tone-paced run, then launches
 * the app. onCreate starts a chain of bindings: the event dispatcher, then the cloud DataService,
 * then DeviceService, whose connection runs initializeDevice to load the profile, build a
 * ChannelCalibration and chart data set per control, and register frame and state listeners.
 * startVerification waits two seconds before beginCalibrationRun resets everything and counts down
 * five seconds on the shared handler, during which processFrame updates the calibrations. At zero,
 * checkDiffSignal either repeats the run or finishCalibration stores the results and counts down
 * three seconds to launchApp. A disconnected calibrated channel pauses the run until all of them
 * report connected again.
 */
package com.galdazo.stella.bio.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galdazo.stella.bio.AppLauncher;
import com.galdazo.stella.bio.AppSettings;
import com.galdazo.stella.bio.ChannelColors;
import com.galdazo.stella.bio.R;
import com.galdazo.stella.bio.cloud.BiofeedbackConfig;
import com.galdazo.stella.bio.cloud.DataService;
import com.galdazo.stella.bio.components.FloatArrayList;
import com.galdazo.stella.bio.components.chart.DataChart;
import com.galdazo.stella.bio.components.chart.DataScale;
import com.galdazo.stella.bio.components.chart.DataSet;
import com.galdazo.stella.bio.driver.ChannelsStatus;
import com.galdazo.stella.bio.driver.DefaultDeviceStateListener;
import com.galdazo.stella.bio.driver.DeviceInfo;
import com.galdazo.stella.bio.driver.DeviceService;
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder;
import com.galdazo.stella.bio.driver.DeviceStateListener;
import com.galdazo.stella.bio.driver.IDeviceService;
import com.galdazo.stella.bio.driver.SingleChannelStatus;
import com.galdazo.stella.bio.driver.calibration.ChannelCalibration;
import com.galdazo.stella.bio.driver.data.ChannelData;
import com.galdazo.stella.bio.driver.data.ChannelDataListener;
import com.galdazo.stella.bio.driver.processing.NativeImplProvider;
import com.galdazo.stella.bio.driver.utils.DataHistory;
import com.galdazo.stella.bio.events.EventDispatcherService;
import com.galdazo.stella.bio.profiles.AppProfile;
import com.galdazo.stella.bio.profiles.AppProfileCalibration;
import com.galdazo.stella.bio.profiles.CalibrationType;
import com.galdazo.stella.bio.profiles.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ControlsCalibrationActivity extends AppCompatActivity {


    private static final String logTag = "ControlsCalibrationActivity";

    private TextView titleText;
    private TextView descriptionText;
    private TextView timeCounter;
    /**
     * Keyed by control name; each value carries its channel number, which findCalibration searches
     * for.
     */
    private Map<String, ChannelCalibration> calibrations;
    /**
     * Chart data set for each calibrated channel number, rebuilt by startCalibration.
     */
    private Map<Integer, DataSet> channelDataSets;
    private Handler handler;
    private int countdown;
    private ProgressBar waitingIndicator;
    private AppSettings settings;
    private IDeviceService deviceService;
    private EventDispatcherService eventDispatcher;
    /**
     * Running extremes over all calibrated channels in the current run; maxRms also sets the
     * chart's vertical range.
     */
    private float maxRms;
    private float minRms;
    /**
     * Stops startCountdown from starting a second tick chain, and makes finishCountdown do nothing
     * after stopCountdown.
     */
    private boolean countingDown;
    private AppProfile profile;
    private DeviceStateListener stateListener;
    private ChannelDataListener dataListener;
    private DataChart chart;
    private DataScale scale;
    private BiofeedbackConfig biofeedbackConfig;
    private AppLauncher launcher;
    private Button startButton;
    /**
     * Frames are only processed while this is true; disconnects, pauses of the run and the finish
     * clear it.
     */
    private boolean collecting;
    private DataService cloudService;
    private AppProfileCalibration profileCalibration;
    /**
     * Set when a calibrated channel drops; the next status report with all of them connected
     * restarts verification.
     */
    private boolean waitingForChannels;
    /**
     * Seconds left before launch, counted down by launchCountdown.
     */
    private int startCountdown;

    private ServiceConnection deviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            deviceService = ((DeviceServiceLocalBinder) service).getService();
            initializeDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            deviceService = null;
        }
    };

    private ServiceConnection eventConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            eventDispatcher = ((EventDispatcherService.LocalBinder) service).getService();
            // The next service is bound only after this one connects, so DeviceService is reached
            // last and initializeDevice can use both earlier services.
            bindService(new Intent(ControlsCalibrationActivity.this, DataService.class),
                    cloudConnection, BIND_AUTO_CREATE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private ServiceConnection cloudConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cloudService = ((DataService.CloudLocalBinder) service).getService();
            bindService(new Intent(ControlsCalibrationActivity.this, DeviceService.class),
                    deviceConnection, BIND_AUTO_CREATE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Only filled for MIN_MAX profiles; finishCalibration uses it to pick the final minimum.
     */
    private HashMap<Integer, DataHistory> histories = new HashMap<>();
    /**
     * Raw RMS samples for every channel that sends frames during collection, calibrated or not;
     * uploaded when calibration finishes.
     */
    private HashMap<Integer, FloatArrayList> channelSamples = new HashMap<>();

    private ToneGenerator toneGenerator = null;

    private void processFrame(ChannelData data) {

        // The per-channel list is created on first use with room for 5000 samples.
        FloatArrayList samples = channelSamples.get(data.channel);
        if (samples == null) {
            samples = new FloatArrayList(5000);
            channelSamples.put(data.channel, samples);
        }
        samples.add(data.rmsValue);

        /* update calibration params */
        final ChannelCalibration calibration = findCalibration(data.channel);
        if (calibration != null) {
            switch (profile.calibrationType) {

                // MIN_MAX widens the running min and max with every frame and also keeps the
                // sample history for the lower-third minimum chosen at the end.
                case MIN_MAX:
                    DataHistory history = histories.get(data.channel);
                    if (history == null) {
                        history = NativeImplProvider.getInstance().getDataHistory(10000);
                        histories.put(data.channel, history);
                    }
                    history.add(data.rmsValue);
                    calibration.rmsMin = Math.min(calibration.rmsMin, data.rmsValue);
                    calibration.rmsMax = Math.max(calibration.rmsMax, data.rmsValue);
                    break;

                case STANDARD:
                    /* update calibration params */
                    calibration.rmsMin = data.minValue;
                    // STANDARD sets max 115% of the frame's range above its max: min 10 and max 30
                    // give 30 + 20 × 1.15 = 53.
                    calibration.rmsMax = data.maxValue + (data.maxValue - data.minValue) * 1.15f;

                    // A too-fast frame resets the remaining time to five seconds without
                    // restarting the tick chain and asks for relaxation; the channel is shown
                    // 1-based.
                    if (data.tooFast) {
                        onTooFast();
                        setCountdown(5);
                        descriptionText.setText(getString(R.string.please_relax, data.channel + 1));
                    }
            }


            // Only calibrated channels affect the shared extremes.
            minRms = Math.min(minRms, data.rmsValue);
            maxRms = Math.max(maxRms, data.rmsValue);
        }

        if (chart != null && channelDataSets != null) {
            DataSet channelSet = channelDataSets.get(data.channel);
            if (channelSet != null) {
                channelSet.addSample(data.rmsValue);
                chart.invalidate();
            }

            for (DataSet ds : channelDataSets.values()) {
                // Every set and the scale share a top of 1.2 × maxRms, so a peak of 50 gives a
                // range up to 60.
                ds.setMax(maxRms * 1.2f);
            }

            scale.setMax(maxRms * 1.2f);
        }
    }

    /**
     * Stops the run and the countdown, and lists the missing channels, already 1-based, in the
     * description.
     */
    private void showDisconnected(List<Integer> channels) {
        collecting = false;
        stopCountdown();
        waitingIndicator.setVisibility(View.GONE);
        titleText.setText(R.string.channels_disconnected_title);
        descriptionText.setText(getString(R.string.channels_disconnected, channels));
        waitingForChannels = true;
    }

    /**
     * Adds one calibration and one chart set per control entry; the channel number indexes
     * CHART_COLORS, so it must be 0 to 7. A null map adds nothing, and existing calibrations are
     * not cleared.
     */
    private void startCalibration(Map<String, Integer> ctrls) {
        /* create calibration parameters */
        channelDataSets = new HashMap<>();
        Log.i(logTag, "Calibrating channels: " + ctrls);
        if (ctrls != null) {
            for (Map.Entry<String, Integer> e : ctrls.entrySet()) {
                calibrations.put(e.getKey(), new ChannelCalibration(e.getValue()));
                DataSet set = chart.addDataSet(ChannelColors.CHART_COLORS[e.getValue()]);
                set.setMin(0.0f);
                set.setMax(100.0f);
                channelDataSets.put(e.getValue(), set);
            }
        }
    }

    /**
     * Only channels that have a calibration are checked. It returns false after showing the
     * disconnected message; when everything is connected after a wait, it restarts verification
     * and returns true.
     */
    private boolean checkChannelStatus(ChannelsStatus s) {
        List<Integer> notConnected = new ArrayList<>();
        for (SingleChannelStatus cs : s.channels) {
            final ChannelCalibration calibration = findCalibration(cs.channel);
            if (calibration == null) continue;
            if (!cs.connected) {
                notConnected.add(cs.channel + 1);
            }
        }

        if (!notConnected.isEmpty()) {
            showDisconnected(notConnected);
            return false;
        } else if (waitingForChannels) {
            waitingForChannels = false;
            startVerification();
        }

        return true;
    }

    /**
     * Linear search returning the first calibration for the channel, or null when the channel is
     * not being calibrated.
     */
    private ChannelCalibration findCalibration(int channel) {
        for (ChannelCalibration cc  : calibrations.values()) {
            if (cc.channel == channel) {
                return cc;
            }
        }
        return null;
    }

    /**
     * Only sets the value and shows the counter; ticking is started separately by startCountdown.
     */
    private void setCountdown(int value) {
        countdown = value;
        timeCounter.setVisibility(View.VISIBLE);
    }

    private void initializeDevice() {

        String profileId = getIntent().getStringExtra("app_profile_id");
        // An "app_profile_id" extra is resolved through the dispatcher; otherwise the serialized
        // profile extra is used.
        profile = profileId == null ? (AppProfile) getIntent().getSerializableExtra("app_profile") :
                eventDispatcher.getAppProfile(profileId);

        if (profile != null) {

            // This only posts a delayed start, so the calibrations built below exist before the
            // run begins on the main thread.
            startVerification();

            /* see if we have calibration for this app */
            Map<String, Integer> controls = (Map<String, Integer>) getIntent().getSerializableExtra("channels");

            // Without a "channels" extra, the control-to-channel mapping comes from the profile's
            // stored calibration, if one exists.
            if (controls == null || controls.isEmpty()) {
                controls = new HashMap<>();
                final AppProfileCalibration calibration =
                        eventDispatcher.getCalibration(profile);
                if (calibration != null) {
                    for (Map.Entry<String, ChannelCalibration> ce : calibration.channels.entrySet()) {
                        controls.put(ce.getKey(), ce.getValue().channel);
                    }
                }
            }

            startCalibration(controls);

            biofeedbackConfig = getIntent().getParcelableExtra("biofeedback");
            settings = (AppSettings) getIntent().getSerializableExtra("app_settings");
        }

        waitingIndicator.setVisibility(View.VISIBLE);

        dataListener = new ChannelDataListener() {
            @Override
            public void onFrameReceived(ChannelData data) {
                // Frames arriving outside collection are dropped, but every frame is discarded.
                if (collecting) {
                    processFrame(data);
                }
                data.discard();
            }
        };
        deviceService.registerChannelDataListener(null, dataListener);

        stateListener = new DefaultDeviceStateListener() {
            @Override
            public void onChannelStatusChanged(ChannelsStatus s) {
                // Status changes matter only during a run or while waiting for channels to return.
                if (collecting || waitingForChannels) {
                    checkChannelStatus(s);
                }
            }

            @Override
            public void onConnected(DeviceInfo info) {
                // On reconnect the run restarts from verification if every calibrated channel is
                // connected.
                if (checkChannelStatus(deviceService.getChannelsStatus())) {
                    startVerification();
                }
            }

            @Override
            public void onDisconnected() {
                onDeviceDisconnected();
            }
        };
        deviceService.registerStateListener(stateListener);

        // Shows the connect-device message straight away when the device is not connected at
        // start.
        if (!deviceService.isConnected()) {
            stateListener.onDisconnected();
        }
    }

    private void startVerification() {
        // A new launcher is made on each verification.
        launcher = new AppLauncher(this, deviceService, eventDispatcher, cloudService);
        titleText.setText("");
        descriptionText.setText(getString(R.string.channel_verification));
        waitingIndicator.setVisibility(View.VISIBLE);
        channelSamples.clear();
        // Clearing the handler must come before posting the delayed start; otherwise stopCountdown
        // would cancel the post.
        stopCountdown();

        /* start the calibration run after a short delay */
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                collecting = true;
                waitingIndicator.setVisibility(View.GONE);
                beginCalibrationRun();
            }
        }, 2000);
    }

    /**
     * Resets calibrations, device statistics, chart data, extremes and sample stores, then starts
     * a five-second countdown.
     */
    private void beginCalibrationRun() {
        collecting = true;
        deviceService.resetSignalStats();
        for (ChannelCalibration calibration : calibrations.values()) {
            calibration.reset();
        }

        for (DataSet set : channelDataSets.values()) {
            set.clearData();
            set.setAutoRescale(false);
            set.setMin(0.0f);
            set.setMax(100.0f);
        }

        scale.setMin(0.0f);
        scale.setMax(100.0f);
        maxRms = 0;
        // Starting at Float.MAX_VALUE lets the first frame set the minimum.
        minRms = Float.MAX_VALUE;
        channelSamples.clear();
        histories.clear();
        chart.invalidate();

        descriptionText.setText(getString(profile.calibrationType == CalibrationType.MIN_MAX ?
                R.string.control_description_max : R.string.control_description, 5));
        setCountdown(5);
        startCountdown();
    }

    private void onDeviceDisconnected() {
        collecting = false;
        titleText.setText(R.string.please_connect_dev_title);
        descriptionText.setText(R.string.please_connect_dev_descr);
        startButton.setEnabled(false);
        waitingIndicator.setVisibility(View.GONE);
        stopCountdown();
    }

    private void launchApp() {
        // For an internal profile, packageName is used as the class name of an activity in this
        // app, which is started with the calibration extras.
        if (profile.internal) {
            try {
                Intent intent = new Intent(this, Class.forName(profile.packageName));
                intent.putExtra("app_profile", profile);
                intent.putExtra("app_calibration", profileCalibration);
                intent.putExtra("biofeedback", biofeedbackConfig);
                startActivity(intent);
                finish();
            } catch (ClassNotFoundException e) {
                Log.e(logTag, "Activity not found", e);
            }
        } else if (launcher != null) {
            // Disabled so the external launch is not repeated; the activity finishes from the
            // launcher's callback. With no launcher, nothing happens.
            startButton.setEnabled(false);
            launcher.launch(profile, settings, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    finish();
                    return null;
                }
            });
        }
    }

    private void startCountdown() {
        if (countingDown) return;
        countingDown = true;
        // Clears every pending callback on the shared handler, including a delayed verification
        // start or launch countdown.
        handler.removeCallbacksAndMessages(null);
        timeCounter.setEnabled(true);
        timeCounter.setText(countdown + "s");
        timeCounter.setVisibility(View.VISIBLE);
        scheduleTick();
    }

    private void stopCountdown() {
        countingDown = false;
        handler.removeCallbacksAndMessages(null);
        timeCounter.setEnabled(false);
        timeCounter.setVisibility(View.INVISIBLE);
        timeCounter.setText("");
    }

    private void scheduleTick() {
        // Each tick plays a tone, shows the current value and then decrements it: from 5 it shows
        // 5s to 1s over five ticks and finishes when the value reaches 0.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playTone();
                timeCounter.setText(countdown + "s");
                countdown--;
                if (countdown > 0) {
                    scheduleTick();
                } else {
                    finishCountdown();
                }
            }
        }, 1000);
    }

    private void playTone() {

        // Tones are skipped when the generator failed to initialize in onCreate.
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
        }
    }

    private void onTooFast() {
    }

    private void finishCountdown() {
        // Does nothing if stopCountdown ran first.
        if (countingDown) {
            countingDown = false;
            checkDiffSignal();
        }
    }

    private void launchCountdown() {
        // From 3 the button shows the start message with 3, 2 and 1 a second apart, then launches
        // at 0.
        if (startCountdown <= 0) {
            launchApp();
            startButton.setText(R.string.start_app);
            return;
        }

        startButton.setText(getString(R.string.start_in, startCountdown));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCountdown--;
                launchCountdown();
            }
        }, 1000);
    }

    void checkDiffSignal() {
        List<Integer> noDiffChannels = new ArrayList<>();
        for (ChannelCalibration cc : calibrations.values()) {
            // A channel whose range is under 5, for example min 10 and max 14, forces another run;
            // channels are listed 1-based.
            if (cc.rmsMax - cc.rmsMin < 5.0) {
                noDiffChannels.add(cc.channel + 1);
            }
        }

        if (!noDiffChannels.isEmpty()) {
            beginCalibrationRun();
            // Set after beginCalibrationRun so this message replaces the control description it
            // writes.
            descriptionText.setText(getString(R.string.no_diff_signal, TextUtils.join(", ", noDiffChannels)));
        } else {
            finishCalibration();
        }
    }

    void finishCalibration() {
        stopCountdown();
        collecting = false;

        descriptionText.setText(R.string.calbration_finished);

        profileCalibration = new AppProfileCalibration();

        // Profile controls without a calibration are left out of the result.
        for (Map.Entry<String, Control> e : profile.controls.entrySet()) {
            final String ctrl = e.getKey();
            final ChannelCalibration calibration = calibrations.get(ctrl);
            if (calibration != null) {
                DataHistory history = histories.get(calibration.channel);
                if (history != null) {
                    float[] all = history.getAll();
                    Arrays.sort(all);
                    // The MIN_MAX minimum becomes the value one third of the way up the sorted
                    // history: with 9 samples, index 3, the fourth smallest.
                    calibration.rmsMin = all[all.length / 3];
                }

                Log.i(logTag, "Calibration for control " + ctrl + ": " + calibration);
                profileCalibration.calibrateChannel(ctrl, calibration);
            }
        }

        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }

        startButton.setEnabled(true);
        startCountdown = 3;
        // Starts the three-second launch countdown; the button also launches at once.
        launchCountdown();

        /* save all channel signals to cloud */
        cloudService.storeAppCalibrationData(profile.id, channelSamples);
        // Results are stored after the launch countdown is scheduled; the launch itself comes at
        // least a second later, from the handler.
        eventDispatcher.storeCalibration(profile, profileCalibration);
        eventDispatcher.storeProfiles();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controls_calibration);
        titleText = findViewById(R.id.title);
        descriptionText = findViewById(R.id.control_description);
        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp();
            }
        });
        chart = findViewById(R.id.data_chart);
        // Automatic scaling is off; processFrame sets the range from maxRms instead.
        chart.setMaxScale(2000.0f);
        chart.setSamplesCount(5120);
        chart.setAutoScale(false);
        chart.setColor(Color.WHITE);
        scale = chart.addDataScale(getResources().getColor(R.color.chart_scale), getResources().getColor(R.color.chart_text));
        scale.setFormat("%.0fuV");

        timeCounter = findViewById(R.id.time_counter);
        waitingIndicator = findViewById(R.id.waiting);
        handler = new Handler();
        // Starts the binding chain that ends in initializeDevice.
        bindService(new Intent(this, EventDispatcherService.class), eventConnection, BIND_AUTO_CREATE);
        calibrations = new HashMap<>();

        try {
            // If construction throws, the exception is logged and toneGenerator stays null, so the
            // countdown runs silently.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
            Log.e(logTag, "Unable to initialize tone generator");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (deviceService != null) {
            // Listeners exist only after initializeDevice has run, which needs the device service.
            deviceService.unregisterChannelDataListener(dataListener);
            deviceService.unregisterStateListener(stateListener);
        }

        // Each binding in the chain is made only once the one before it has connected.
        if (cloudService != null) {
            unbindService(deviceConnection);
        }

        if (eventConnection != null) {
            // eventConnection is set when the field is initialized, so this unbind always runs.
            unbindService(eventConnection);
        }

        if (eventDispatcher != null) {
            unbindService(cloudConnection);
        }

        if (launcher != null) {
            launcher.destroy();
        }

        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A run, or its start, that onPause dropped starts again from verification.
        if (deviceService != null && profileCalibration == null && deviceService.isConnected()
                && !waitingForChannels && checkChannelStatus(deviceService.getChannelsStatus())) {
            startVerification();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also drops any pending verification start or launch countdown, since they share the
        // handler; onResume starts an unfinished calibration again.
        stopCountdown();
        // Cuts off a tone still sounding from the last tick.
        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }
    }
}
