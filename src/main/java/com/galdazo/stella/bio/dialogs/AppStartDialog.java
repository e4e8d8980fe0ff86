/*
 * Shows a dialog for one app profile where the user can launch, configure or install the app and
 * see its channels' status. On construction it binds the device service. Each connection callback
 * binds the next service, the event dispatcher and then the data service, and the last one builds
 * an AppLauncher and calls updateProfileStatus. updateProfileStatus fills the dialog only once a
 * profile is set and the device and event services are connected, so setProfile may come before or
 * after binding completes. Services are unbound on dismissal or destroy.
 */
package com.galdazo.stella.bio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdazo.stella.bio.AppLauncher;
import com.galdazo.stella.bio.R;
import com.galdazo.stella.bio.activities.ChannelSelectorActivity;
import com.galdazo.stella.bio.adapters.ControlsListAdapter;
import com.galdazo.stella.bio.cloud.DataService;
import com.galdazo.stella.bio.driver.ChannelsStatus;
import com.galdazo.stella.bio.driver.DefaultDeviceStateListener;
import com.galdazo.stella.bio.driver.DeviceService;
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder;
import com.galdazo.stella.bio.driver.DeviceStateListener;
import com.galdazo.stella.bio.driver.IDeviceService;
import com.galdazo.stella.bio.driver.SingleChannelStatus;
import com.galdazo.stella.bio.events.EventDispatcherService;
import com.galdazo.stella.bio.profiles.AppProfile;

public class AppStartDialog {
    private static final String TAG = "AppStartDialog";
    private Activity activity;
    private PackageManager packageManager;
    private Dialog dialog;
    private TextView nameView, descriptionView;
    private Button launchButton, configButton, installButton;
    private ImageView iconView;
    private RecyclerView channelList;
    /**
     * Kept so updateProfileStatus can push the current channel status through the same path as
     * live updates.
     */
    private DeviceStateListener stateListener;
    private AppLauncher launcher;
    private AppProfile profile;
    private ControlsListAdapter adapter;
    private IDeviceService deviceService;
    private DataService cloudService;
    private EventDispatcherService eventService;
    private ServiceConnection deviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Registers a listener that forwards each channel status to the current adapter. It
            // then binds the event service, so that binding never starts before the device service
            // is connected.
            deviceService = ((DeviceServiceLocalBinder) iBinder).getService();
            deviceService.registerStateListener(stateListener = new DefaultDeviceStateListener() {
                @Override
                public void onChannelStatusChanged(ChannelsStatus status) {
                    for (SingleChannelStatus channelStatus : status.channels) {
                        if (adapter != null) {
                            adapter.updateChannelStatus(channelStatus);
                        }
                    }
                }
            });
            activity.bindService(new Intent(activity, EventDispatcherService.class), eventConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    private ServiceConnection eventConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once connected, binds the data service, the last link in the chain.
            eventService = ((EventDispatcherService.LocalBinder) iBinder).getService();
            activity.bindService(new Intent(activity, DataService.class), cloudConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    private ServiceConnection cloudConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // With all three services present, builds the launcher and refreshes the dialog, which
            // covers a profile set before binding finished.
            cloudService = ((DataService.CloudLocalBinder) iBinder).getService();
            launcher = new AppLauncher(activity, deviceService, eventService, cloudService);
            updateProfileStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    public AppStartDialog(final Activity activity) {
        this.activity = activity;
        packageManager = activity.getPackageManager();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.app_launch);
        nameView = dialog.findViewById(R.id.app_name);
        descriptionView = dialog.findViewById(R.id.app_description);
        configButton = dialog.findViewById(R.id.config_button);
        launchButton = dialog.findViewById(R.id.launch_button);
        installButton = dialog.findViewById(R.id.install_button);
        iconView = dialog.findViewById(R.id.app_icon);
        channelList = dialog.findViewById(R.id.list_channels);
        channelList.setLayoutManager(new LinearLayoutManager(activity));
        // Controls start disabled or hidden until updateProfileStatus enables them, so config can
        // only be pressed once a profile is set.
        launchButton.setEnabled(false);
        configButton.setEnabled(false);
        installButton.setVisibility(View.GONE);
        channelList.setVisibility(View.INVISIBLE);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ChannelSelectorActivity.class);
                // Passes the profile id so the selector opens for this profile; the result uses
                // request code 0.
                intent.putExtra("app_profile_id", profile.id);
                activity.startActivityForResult(intent, 0);
            }
        });
        activity.bindService(new Intent(activity, DeviceService.class), deviceConnection, Context.BIND_AUTO_CREATE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                unbindServices();
            }
        });
    }

    /**
     * Releases the launcher if it was built, then unbinds; connections already unbound on
     * dismissal are skipped.
     */
    public void destroy() {
        if (launcher != null) {
            launcher.destroy();
        }
        unbindServices();
    }

    /**
     * Unbinds only connections whose service has arrived, then clears the field, so calling this
     * twice, as dismissal followed by destroy does, unbinds each connection at most once.
     */
    private void unbindServices() {
        if (deviceConnection != null && deviceService != null) {
            activity.unbindService(deviceConnection);
            deviceConnection = null;
        }
        if (eventConnection != null && eventService != null) {
            activity.unbindService(eventConnection);
            eventConnection = null;
        }
        if (cloudConnection != null && cloudService != null) {
            activity.unbindService(cloudConnection);
            cloudConnection = null;
        }
    }

    /**
     * Re-reads calibration after returning from another screen, enabling launch and showing the
     * channel list only when calibrated; before the event service connects it does nothing.
     */
    public void activityReturned() {
        if (eventService != null) {
            boolean calibrated = eventService.isCalibrated(profile);
            launchButton.setEnabled(calibrated);
            channelList.setVisibility(calibrated ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public AppProfile getProfile() {
        return profile;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Refreshes at once if the services are connected; otherwise the data-service callback
     * refreshes later.
     */
    public void setProfile(AppProfile profile) {
        this.profile = profile;
        updateProfileStatus();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Does nothing until profile, event service and device service are all present. The launcher
     * may still be null here because the data service connects last, so the click handlers check
     * it.
     */
    public void updateProfileStatus() {
        if (profile != null && eventService != null && deviceService != null) {
            try {
                // getApplicationInfo throws NameNotFoundException when the profile's package is
                // not installed, which switches the dialog to the install layout.
                ApplicationInfo info = packageManager.getApplicationInfo(profile.packageName, 0);
                boolean calibrated = eventService.isCalibrated(profile);
                // Launch needs calibration, while config is enabled whatever the calibration.
                launchButton.setEnabled(calibrated);
                channelList.setVisibility(View.VISIBLE);
                configButton.setEnabled(true);
                launchButton.setVisibility(View.VISIBLE);
                configButton.setVisibility(View.VISIBLE);
                installButton.setVisibility(View.GONE);
                iconView.setImageDrawable(info.loadIcon(packageManager));
                launchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (launcher != null && profile != null) {
                            launcher.launch(profile, null, null);
                        }
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                launchButton.setVisibility(View.INVISIBLE);
                channelList.setVisibility(View.INVISIBLE);
                configButton.setVisibility(View.INVISIBLE);
                installButton.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.ic_videogame_asset_black_48dp);
                installButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The launcher exists only once the cloud service has connected.
                        if (launcher != null) {
                            launcher.install(profile);
                        }
                    }
                });
            }
            // In both branches the adapter is rebuilt with the profile's calibration, and the
            // current channel status is replayed through stateListener so the new list starts
            // filled. stateListener is set in the device callback before the event service is
            // bound, so it exists whenever eventService does.
            channelList.setAdapter(adapter = new ControlsListAdapter(activity, profile, eventService.getCalibration(profile)));
            stateListener.onChannelStatusChanged(deviceService.getChannelsStatus());
            // Enabled in both branches, though hidden when the package is missing.
            configButton.setEnabled(true);
            nameView.setText(profile.name.get());
            // Falls back to the short description when the long one is null.
            descriptionView.setText(profile.longDescription != null ? profile.longDescription.get() : profile.shortDescription.get());
        }
    }
}
