/*
 * Calibrates one device channel by hand or automatically while showing its live signal. The
 * activity binds DeviceService in onCreate, and only when that connection arrives does
 * setupCalibration fetch the ChannelCalibration for the "step" extra, wire the buttons and
 * register the frame listener. From then on each frame of that channel refreshes the chart and
 * value text and is kept as latestData. Set copies that frame's min and max into the calibration,
 * and Save hands the calibration back to the service once min is below max. Pause, resume and
 * destroy unregister and re-register the listener once the service is known.
 */
package com.galdazo.stella.bio.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdazo.stella.bio.R;
import com.galdazo.stella.bio.components.chart.DataChart;
import com.galdazo.stella.bio.components.chart.DataScale;
import com.galdazo.stella.bio.components.chart.DataSet;
import com.galdazo.stella.bio.driver.DeviceService;
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder;
import com.galdazo.stella.bio.driver.IDeviceService;
import com.galdazo.stella.bio.driver.calibration.ChannelCalibration;
import com.galdazo.stella.bio.driver.data.ChannelData;
import com.galdazo.stella.bio.driver.data.ChannelDataListener;

public class CalibrationActivity extends AppCompatActivity {

    private DataChart chart;
    private Button saveButton;
    private Button setButton;
    private CheckBox autoCheckBox;
    private TextView statusText;
    private IDeviceService deviceService;
    private TextView valuesText;
    private ChannelCalibration calibration;
    private ChannelData latestData;
    private ProgressBar channelProgress;
    /**
     * Every frame from every channel arrives here; only frames of the channel being calibrated
     * change the UI or latestData.
     */
    private ChannelDataListener dataListener = new ChannelDataListener() {
        // Counts matching frames modulo 10, so the text refreshes on every tenth one: frames 1 to
        // 9 leave it at 1 to 9, and the tenth wraps it to 0 and triggers an update.
        int frameCount = 0;

        @Override
        public void onFrameReceived(ChannelData data) {
            // calibration is assigned in setupCalibration before this listener is registered, so
            // it is set whenever frames arrive.
            if (data.channel == calibration.channel) {
                // Set reads this frame later, so it is held until the next one replaces it.
                if (latestData != null) {
                    latestData.discard();
                }
                // A clone is stored because the incoming frame is discarded at the end of this
                // method; the previous clone is discarded first so only one is held.
                latestData = data.clone();
                frameCount = (frameCount + 1) % 10;
                if (frameCount == 0) {
                    // scaledRms is shown as a percentage, so a scaledRms of 0.42 appears as "42%".
                    valuesText.setText(String.format("Value %.01fuV (%.0f%%) " +
                            "Max/Min: %.01fuV/%.01fuV Diff: %.01fuV", data.rmsValue, data.scaledRms * 100,
                            data.maxValue, data.minValue, data.diff));
                }

                if (chart != null) {
                    chart.setThreshold(0, data.minValue);
                    chart.setThreshold(1, data.maxValue);
                    chart.addSample(1, data.rmsValue);
                    if (data.spectrum != null) {
                        chart.setSpectrum(0, data.spectrum, 100);
                    }
                }
            }

            // Runs for every frame, matching or not, so the listener never keeps the frame it was
            // given, only its clone.
            data.discard();
        }
    };

    private ServiceConnection deviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the local binder type, so this works only for the in-process
            // DeviceService bound in onCreate.
            deviceService = ((DeviceServiceLocalBinder) service).getService();
            // Setup waits for the connection because it needs the service to supply the
            // calibration data.
            setupCalibration();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            deviceService = null;
        }
    };

    private void setupCalibration() {
        // With no "step" extra the calibration for step 0 is requested.
        calibration = deviceService.getCalibrationData(getIntent().getIntExtra("step", 0));
        // Set is enabled only in manual mode; the auto checkbox below keeps the two in step.
        setButton.setEnabled(!calibration.auto);
        autoCheckBox.setChecked(calibration.auto);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any matching frame has arrived, Set changes nothing.
                if (latestData != null) {
                    calibration.rmsMin = latestData.minValue;
                    calibration.rmsMax = latestData.maxValue;
                }
            }
        });

        autoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                calibration.auto = isChecked;
                setButton.setEnabled(!calibration.auto);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs min strictly below max; equal or reversed values keep the activity
                // open and show the message instead.
                if (calibration.rmsMin < calibration.rmsMax) {
                    statusText.setText("Finished");
                    deviceService.setCalibration(calibration);
                    finish();
                } else {
                    statusText.setText("Contacted value greater than loose");
                }
            }
        });

        // Registered here rather than in onResume, because the first onResume usually runs before
        // the service is bound; onResume only re-registers after a pause.
        deviceService.registerChannelDataListener(null, dataListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_calibration);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        saveButton = findViewById(R.id.save_calibration);
        setButton = findViewById(R.id.set_calibration);
        autoCheckBox = findViewById(R.id.auto_calibration);
        statusText = findViewById(R.id.status);
        valuesText = findViewById(R.id.values);
        channelProgress = findViewById(R.id.channelValue);
        // Binding completes asynchronously; setupCalibration runs from the connection callback.
        bindService(new Intent(this, DeviceService.class), deviceConnection, BIND_AUTO_CREATE);

        chart = findViewById(R.id.data_chart);

        // Both data sets have rescaling off with fixed ranges, 0 to 10 for the spectrum and 0 to
        // 200 for RMS, so the plot does not jump as values change.
        final DataSet spectrumSet = chart.addDataSet(Color.GREEN);
        spectrumSet.setAutoRescale(false);
        spectrumSet.setMin(0);
        spectrumSet.setMax(10);

        final DataSet rmsSet = chart.addDataSet(Color.YELLOW);
        rmsSet.setAutoRescale(false);
        rmsSet.setMin(0);
        rmsSet.setMax(200);

        // Both markers take their position from the RMS set, so they are drawn against its 0 to
        // 200 range.
        chart.addDataMarker(Color.GREEN).setReference(rmsSet);
        chart.addDataMarker(Color.RED).setReference(rmsSet);

        DataScale scale = chart.addDataScale(Color.parseColor("#7fb7f9"));
        // Scale labels follow the RMS set's range, so a value of 150 reads "150uV".
        scale.setFormat("%.0fuV");
        scale.setReference(rmsSet);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the service never connected, nothing is unregistered; the binding from onCreate is
        // always released.
        if (deviceService != null) {
            deviceService.unregisterChannelDataListener(dataListener);
            deviceService = null;
        }
        unbindService(deviceConnection);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frames stop reaching the UI while paused; onResume registers the listener again.
        if (deviceService != null) {
            deviceService.unregisterChannelDataListener(dataListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceService != null) {
            deviceService.registerChannelDataListener(null, dataListener);
        }
    }
}
