/*
 * Shows the live state of a device reached through the bound DeviceService: six channel rows with
 * a level bar, electrode icons and an RMS value, plus device info, connection status, stats and
 * the latest event. Channel frames reach the rows through the DataThrottler, and connection and
 * status changes arrive through a DeviceStateListener registered once the binding connects. Data
 * and event listeners are dropped in onPause and on disconnect, then registered again in onResume
 * and onConnected. onDestroy unregisters everything and unbinds.
 */
package com.galdazo.stella.bio.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdazo.stella.bio.ChannelColors;
import com.galdazo.stella.bio.R;
import com.galdazo.stella.bio.driver.CableType;
import com.galdazo.stella.bio.driver.ChannelsStatus;
import com.galdazo.stella.bio.driver.DataThrottler;
import com.galdazo.stella.bio.driver.DeviceInfo;
import com.galdazo.stella.bio.driver.DeviceService;
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder;
import com.galdazo.stella.bio.driver.DeviceStateListener;
import com.galdazo.stella.bio.driver.DeviceStats;
import com.galdazo.stella.bio.driver.IDeviceService;
import com.galdazo.stella.bio.driver.SingleChannelStatus;
import com.galdazo.stella.bio.driver.data.ChannelData;
import com.galdazo.stella.bio.driver.data.ChannelDataListener;
import com.galdazo.stella.bio.driver.events.DeviceEvent;
import com.galdazo.stella.bio.driver.events.DeviceEventListener;

import java.util.Locale;

public class DeviceActivity extends AppCompatActivity {

	/**
	 * Set in onServiceConnected and null before that and after onServiceDisconnected or onDestroy,
	 * so each lifecycle method checks it before calling the service.
	 */
	private IDeviceService deviceService;

	private Button eventMappingButton;
	private Button channelRemapButton;

	private TextView deviceInfoText;
	private TextView eventPreviewText;
	private TextView statusText;
	private TextView statsText;

	private LinearLayout channelsLayout;

	private Handler handler;
	private DataThrottler throttler;
	private DeviceInfo deviceInfo;
	private DeviceStateListener stateListener;
	/**
	 * Updated from each channel status report; updateDeviceInfo shows UNKNOWN if a report carried
	 * null.
	 */
	private CableType cableType = CableType.UNKNOWN;

	/**
	 * One row per channel, indexed by the 0-based channel number; frames or statuses for a channel
	 * beyond the array are ignored.
	 */
	private ChannelView[] channelViews;

	private DeviceEventListener deviceEventListener = new DeviceEventListener() {
		@Override
		public void onEvent(DeviceEvent deviceEvent) {
			// For channel 2 and a type printing as X the preview reads "CH:2 X".
			eventPreviewText.setText(String.format("CH:%d %s", deviceEvent.channel, deviceEvent.type));
		}
	};

	/**
	 * Holds the views of one inflated channel_preview row so updates need no repeated lookups.
	 */
	static class ChannelView {
		 ProgressBar progressBar;
		 ImageView positiveStateView;
		 ImageView negativeStateView;
		 Button calibrateButton;
		 TextView valueText;

		public ChannelView(View parent){
			progressBar = parent.findViewById(R.id.channel_bar_pos);
			positiveStateView = parent.findViewById(R.id.channel_state_pos);
			negativeStateView = parent.findViewById(R.id.channel_state_neg);
			calibrateButton = parent.findViewById(R.id.calibrate_btn);
			valueText = parent.findViewById(R.id.channel_value);

			// Both electrode icons start tinted grey, the not-connected look, until the first
			// status report arrives.
			positiveStateView.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);
			negativeStateView.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);

			// A range of 0 to 100 matches updateData, which multiplies scaledRms by 100.
			progressBar.setMax(100);
		}

		/**
		 * Clearing the filter shows a connected electrode's icon in its own colours, and a channel
		 * that is not connected has its bar reset to 0 so no stale level stays visible.
		 */
		public void updateStatus(SingleChannelStatus status){
			if(!status.positiveConnected){
				positiveStateView.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);
			} else {
				positiveStateView.setColorFilter(null);
			}

			if(!status.negativeConnected){
				negativeStateView.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);
			} else {
				negativeStateView.setColorFilter(null);
			}

			positiveStateView.setEnabled(status.positiveConnected);
			negativeStateView.setEnabled(status.negativeConnected);

			if(!status.connected)
				progressBar.setProgress(0);
		}

		void updateData(ChannelData data){
			// A scaledRms of 0.427 gives progress 42, since the cast truncates; ProgressBar clamps
			// anything outside 0 to 100.
			progressBar.setProgress((int) (data.scaledRms * 100.0));
			// An rmsValue of 12.34 shows as "12.3uV", with the default locale choosing the decimal
			// separator.
			valueText.setText(String.format(Locale.getDefault(), "%.1fuV", data.rmsValue));
			// Both values are read before the frame is discarded.
			data.discard();
		}

		/**
		 * Bars stay disabled until onReady and are disabled again on disconnect.
		 */
		void setBarEnabled(boolean enable){
			progressBar.setEnabled(enable);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_device);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		statusText = findViewById(R.id.device_status);
		statsText = findViewById(R.id.stats);

		deviceInfoText = findViewById(R.id.device_info);

		eventPreviewText = findViewById(R.id.event_preview);
		eventMappingButton = findViewById(R.id.event_mapping_btn);
		eventMappingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceActivity.this, EventMappingActivity.class));
			}
		});

		channelRemapButton = findViewById(R.id.channel_remapping_btn);
		channelRemapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(DeviceActivity.this, "Not available", Toast.LENGTH_LONG).show();
			}
		});

		channelsLayout = findViewById(R.id.channels);

		// ChannelColors.COLORS is indexed by the same loop, so it needs at least six entries.
		channelViews = new ChannelView[6];

		LayoutInflater inflater = LayoutInflater.from(this);

		for(int i = 0; i < channelViews.length; i++){
			// Inflated without a parent; the row gets its layout params when it is added to
			// channelsLayout.
			View view = inflater.inflate(R.layout.channel_preview, null);

			TextView title = view.findViewById(R.id.channel_title);
			// Titles are 1-based while the array index is 0-based.
			title.setText(getString(R.string.channel, i + 1));

			ImageView image = view.findViewById(R.id.channel_color);
			image.getDrawable().setColorFilter(ChannelColors.COLORS[i], PorterDuff.Mode.SRC_IN);
			channelViews[i] = new ChannelView(view);

			channelViews[i].setBarEnabled(false);

			final int channel = i;
			channelViews[i].calibrateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DeviceActivity.this, CalibrationActivity.class);
					// CalibrationActivity receives the 0-based channel index as "step".
					intent.putExtra("step", channel);
					startActivity(intent);
				}
			});


			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			channelsLayout.addView(view, params);
		}

		handler = new Handler();
		// Created before bindService because onServiceConnected registers this throttler and its
		// handler.
		throttler = new DataThrottler(50, handler, new ChannelDataListener() {
			@Override
			public void onFrameReceived(ChannelData data) {
				// Frames for a channel number of 6 or more are dropped.
				if(data.channel < channelViews.length){
					channelViews[data.channel].updateData(data);
				}
			}
		});

		// deviceService remains null until onServiceConnected runs.
		bindService(new Intent(this, DeviceService.class), serviceConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Does nothing until onConnected or onReady has set deviceInfo.
	 */
	void updateDeviceInfo(){
		if(deviceInfo != null)
			deviceInfoText.setText(getResources().getString(R.string.device_info,
					deviceInfo.name, deviceInfo.serialNumber,
					(cableType != null ? cableType : CableType.UNKNOWN).toString(),
					deviceInfo.type, deviceInfo.subtype, deviceInfo.software, deviceInfo.hardware, deviceInfo.serialNumberValue));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(deviceService != null){
			// The throttler is unregistered before it is stopped, and the state listener is
			// removed too, before the reference is cleared.
			if(throttler != null){
				deviceService.unregisterChannelDataListener(throttler);
				throttler.stop();
			}

			deviceService.unregisterStateListener(stateListener);

			deviceService = null;
		}

		// The connection is nulled after unbinding so no further unbind is attempted.
		if(serviceConnection != null){
			unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(deviceService != null){
			// Only data and event listeners are dropped; the state listener stays, so status and
			// stats keep updating while paused.
			deviceService.unregisterChannelDataListener(throttler);
			deviceService.unregisterDeviceEventListener(deviceEventListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(deviceService != null){
			// A reconnect while paused may have registered them already.
			registerListenersOnce();
		}
	}

	/**
	 * Registers the data and event listeners, unregistering them first so that each is
	 * registered once.
	 */
	private void registerListenersOnce() {
		deviceService.unregisterChannelDataListener(throttler);
		deviceService.unregisterDeviceEventListener(deviceEventListener);
		deviceService.registerChannelDataListener(throttler.getHandler(), throttler);
		deviceService.registerDeviceEventListener(handler, deviceEventListener);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

			// The binder is cast to DeviceServiceLocalBinder to get the service object.
			deviceService = ((DeviceServiceLocalBinder)iBinder).getService();

			deviceService.registerChannelDataListener(throttler.getHandler(), throttler);
			deviceService.registerDeviceEventListener(handler, deviceEventListener);

			// The instance is kept in stateListener so onDestroy can unregister the same object.
			deviceService.registerStateListener(stateListener = new DeviceStateListener() {

				@Override
				public void onChannelStatusChanged(ChannelsStatus channels) {

					// Each entry's own channel field picks the row, so entries need not arrive in
					// channel order.
					for(int i = 0; i < channels.channels.length; i++){
						if(channels.channels[i].channel < channelViews.length) {
							channelViews[channels.channels[i].channel].updateStatus(channels.channels[i]);
						}
					}

					// The cable type is refreshed on every status report, and the info text is
					// redrawn with it.
					cableType = channels.cableType;
					updateDeviceInfo();
				}

				@Override
				public void onConnected(DeviceInfo info) {
					deviceInfo = info;
					updateDeviceInfo();
					statusText.setText(R.string.connected);
					// Registers again what onDisconnected dropped.
					registerListenersOnce();
				}

				@Override
				public void onDisconnected() {
					deviceInfoText.clearComposingText();
					statusText.setText(R.string.disconnected);
					deviceInfoText.setText("");
					// Five seconds after a disconnect the status changes to the waiting text and
					// the stats line is cleared.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							statusText.setText(R.string.waiting_for);
							statsText.setText("");
						}
					}, 5000);

					// Data and event listeners are dropped here; onConnected registers them again.
					deviceService.unregisterChannelDataListener(throttler);
					deviceService.unregisterDeviceEventListener(deviceEventListener);

					for(ChannelView channelView : channelViews){
						channelView.setBarEnabled(false);
					}
				}

				@Override
				public void onReady() {
					// deviceInfo is refreshed from the service but not redrawn here; the text
					// updates on the next status report or connect.
					deviceInfo = deviceService.getDeviceInfo();
					statusText.setText(R.string.ready);
					for(ChannelView channelView : channelViews){
						channelView.setBarEnabled(true);
					}
				}

				@Override
				public void onSynchronizing() {
					statusText.setText(R.string.synchronizing);
				}

				@Override
				public void onStats(DeviceStats stats) {
					// Frames and bytes per second are truncated to whole numbers for display.
					statsText.setText(getString(R.string.stats,
							stats.bufferLevel, stats.invalidFrames, (int)stats.framesPerSecond, (int)stats.bytesPerSecond));
				}
			});

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes the lifecycle methods skip service calls.
			deviceService = null;
		}
	};

}
