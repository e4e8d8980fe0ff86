/*
 * Edits per-app key mapping profiles held by the bound EventDispatcherService. The spinner picks a
 * profile by package name, and five channel rows show that profile's keys and mode. Each row opens
 * ChannelConfigActivity with request code 2, and the add button opens AppSelectorActivity with
 * request code 1. onActivityResult writes the returned values into the service's profiles and
 * stores them; profiles are also stored in onPause. refreshViews needs the service, so it first
 * runs from onServiceConnected.
 */
package com.galdazo.stella.bio.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdazo.stella.bio.ChannelColors;
import com.galdazo.stella.bio.R;
import com.galdazo.stella.bio.adapters.AppListAdapter;
import com.galdazo.stella.bio.events.EventDispatcherService;
import com.galdazo.stella.bio.keys.KeyCode;
import com.galdazo.stella.bio.profiles.ChannelConfig;
import com.galdazo.stella.bio.profiles.CustomProfile;
import com.galdazo.stella.bio.profiles.KeyMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventMappingActivity extends AppCompatActivity {

	private Spinner profileSpinner;

	private EventDispatcherService dispatcherService;
	private AppListAdapter appListAdapter;
	/**
	 * Maps each 0-based channel index to its title view; onCreate fills it for channels 0 to 4.
	 */
	private Map<Integer, TextView> channelTitleViews = new HashMap<>();

	/**
	 * Package name of the profile being edited; it starts as "default", which the remove handler
	 * treats apart from the others.
	 */
	private String currentProfile = "default";

	/**
	 * Syncs the adapter with the service's profile list, resets every title to its plain channel
	 * name, then overwrites titles for channels the current profile configures, so unconfigured
	 * channels keep the plain name.
	 */
	private void refreshViews(){
		List<String> list = dispatcherService.getProfiles();
		appListAdapter.selectApps(list);

		CustomProfile profile = dispatcherService.getCustomProfile(currentProfile);

		for(Map.Entry<Integer, TextView> channelTitle : channelTitleViews.entrySet()){
			channelTitle.getValue().setText(getString(R.string.channel, channelTitle.getKey() + 1));
		}

		for(Map.Entry<Integer, ChannelConfig> channel : profile.channels.entrySet()){
			TextView title = channelTitleViews.get(channel.getKey());
			// Profile channels that have no row on screen are skipped.
			if(title != null){
				List<String> names = new ArrayList<>();
				for(Integer keyCode : channel.getValue().keyCodes){
					// Key codes become display names, joined with commas, for example "A, B" next
					// to the mode.
					names.add(KeyCode.getKeyCode(keyCode).niceName());
				}
				title.setText(getString(R.string.key_info, TextUtils.join(", ", names), channel.getValue().mode));
			}
		}
	}

	private void confirmRemoveProfile(){
		new AlertDialog.Builder(this)
				.setMessage(R.string.remove_custom_profile)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The package is read again from the spinner's selection when the dialog
						// is confirmed.
						currentProfile = ((AppListAdapter.AppInfo) appListAdapter.getItem(profileSpinner.getSelectedItemPosition())).getPackageName();
						dispatcherService.removeCustomProfile(currentProfile);
						// Removing the default profile keeps the selection in place and only
						// refreshes the views.
						if(currentProfile.equals("default")) {
							dispatcherService.getCustomProfile(currentProfile);
							refreshViews();
						} else {
							// For other profiles the selection moves back one entry unless it is
							// already first, and currentProfile follows it when the position lies
							// within the profile count.
							int pos = profileSpinner.getSelectedItemPosition();
							if(pos > 0){
								profileSpinner.setSelection(pos - 1);
							}
							pos = profileSpinner.getSelectedItemPosition();
							if(pos < dispatcherService.getProfiles().size()){
								currentProfile = ((AppListAdapter.AppInfo) appListAdapter.getItem(pos)).getPackageName();
							}
							refreshViews();
							appListAdapter.notifyDataSetChanged();
						}
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results change nothing.
		if(resultCode != Activity.RESULT_OK)
			return;

		switch(requestCode){
			case 1:
				// Request 1 gets or creates the profile for the chosen app, stores it and moves
				// the spinner to it.
				String app = data.getStringExtra("app");
				CustomProfile profile = dispatcherService.getCustomProfile(app);
				currentProfile = profile.appName;
				dispatcherService.storeProfiles();

				refreshViews();
				profileSpinner.setSelection(appListAdapter.findPosition(profile.appName));
				break;
			case 2:
				// Request 2 reads the channel index from "step", or 0 if it is missing.
				ChannelConfig channelConfig = dispatcherService.getChannelConfig(currentProfile,
						data.getIntExtra("step", 0));

				// store for current
				try {
					// A mode name that matches no KeyMode constant leaves the previous mode in
					// place.
					channelConfig.mode = KeyMode.valueOf(data.getStringExtra("mode"));
				} catch(IllegalArgumentException ex){
					ex.printStackTrace();
				}
				ArrayList<Integer> keyCodes = data.getIntegerArrayListExtra("code");

				// The key list is replaced only when the result carries one.
				if(keyCodes != null){
					channelConfig.keyCodes.clear();
					channelConfig.keyCodes.addAll(keyCodes);

					ArrayList<Integer> defaultKeys = dispatcherService.getChannelConfig(currentProfile,
							data.getIntExtra("step", 0)).keyCodes;
					if(defaultKeys != null){
						defaultKeys.clear();
						defaultKeys.addAll(keyCodes);
					}
				}

				// store changes
				dispatcherService.storeProfiles();
				break;
			default:
				return;
		}
		refreshViews();
	}

	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_event_mapping);

		LinearLayout linearLayout = findViewById(R.id.channels);

		profileSpinner = findViewById(R.id.profile_select);
		appListAdapter = new AppListAdapter(this);
		profileSpinner.setAdapter(appListAdapter);

		profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (dispatcherService != null) {
					currentProfile = ((AppListAdapter.AppInfo) appListAdapter.getItem(position)).getPackageName();
					refreshViews();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		Button addButton = findViewById(R.id.add_button);

		LayoutInflater inflater = LayoutInflater.from(this);

		// Builds five rows for channel indices 0 to 4.
		for (int i = 0; i < 5; i++) {

			View view = inflater.inflate(R.layout.channel_config, null);

			TextView title = view.findViewById(R.id.channel_title);
			title.setText(getString(R.string.channel, i + 1));

			ImageView image = view.findViewById(R.id.channel_color);
			image.getDrawable().setColorFilter(ChannelColors.COLORS[i], PorterDuff.Mode.SRC_IN);

			channelTitleViews.put(i, title);

			Button configButton = view.findViewById(R.id.config_button);

			// Each row's intent is built once with a fixed step; the profile is added at click
			// time so it names the profile selected then.
			final Intent intent = new Intent(this, ChannelConfigActivity.class);
			intent.putExtra("step", i);

			configButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intent.putExtra("profile", currentProfile);
					startActivityForResult(intent, 2);
				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// Odd rows get the primary_dark background, shading alternate rows.
			if(i % 2 == 1) {
				view.setBackgroundResource(R.color.primary_dark);
			}

			linearLayout.addView(view, params);
		}

		// Request code 1 is handled by the first case of onActivityResult.
		final Intent appIntent = new Intent(this, AppSelectorActivity.class);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(appIntent, 1);
			}
		});

		Button removeButton = findViewById(R.id.remove_button);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmRemoveProfile();
			}
		});

		bindService(new Intent(this, EventDispatcherService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// The service is unbound before the activity finishes its own teardown.
		unbindService(serviceConnection);
		super.onDestroy();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			dispatcherService = ((EventDispatcherService.LocalBinder) iBinder).getService();
			refreshViews();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Profiles are saved whenever the screen is paused, so edits persist after leaving it.
		if(dispatcherService != null) {
			dispatcherService.storeProfiles();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
