/*
 * Links the activity's workout screen to Sensor_Service. The constructor starts the service;
 * updateTracking checks location permission and GPS through ensureGpsEnabled, and only when these
 * pass does it start the workout and register two receivers. sensorReceiver answers the service's
 * broadcasts by refreshing the screen and pausing when stoppedByLimit is set; screenOffReceiver
 * stops the workout half a second after the screen turns off and then calls updateTracking again.
 * The flags tracking, pendingRefresh, locationDenied and openedLocationSettings carry state
 * between these calls and onResume, onPause and stopTracking.
 */
package com.weltevo.runningcaloriecounter.app2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.weltevo.runningcaloriecounter.MainActivity;
import com.weltevo.runningcaloriecounter.R;

public class SensorController {
    /**
     * These two flags keep each receiver from being registered or unregistered twice.
     */
    private boolean sensorReceiverRegistered = false;
    private boolean screenOffReceiverRegistered = false;
    /**
     * True while a workout started here is running; stopCounting clears it, and stopTracking stops
     * the service only when it is false.
     */
    private boolean tracking = false;
    private boolean gpsEnabled = false;

    private String gpsMessage;
    private String languageCode;
    private String closeLabel;
    private String settingsLabel;

    /**
     * Set when the user taps the settings button in the GPS dialog; the next ensureGpsEnabled that
     * finds GPS on resumes the script and clears it.
     */
    public boolean openedLocationSettings = false;

    private MainActivity activity;

    private LocationManager locationManager;
    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog dialog = null;

    /* when set, the next tracking update restarts the screen instead of asking for permissions */
    public boolean pendingRefresh = false;
    /**
     * Set by the dialog's close button; the next updateTracking clears it and checks again instead
     * of starting the workout.
     */
    public boolean locationDenied = false;
    public boolean ready = true;

    public SensorController(MainActivity context) {
        activity = context;

        settingsLabel = activity.getString(R.string.settings);
        closeLabel = activity.getString(R.string.close);
        languageCode = activity.getString(R.string.lng);

        // Both branches load the same message; outside English an English sentence is appended to
        // it.
        if (languageCode.equals("en")) {
            gpsMessage = activity.getString(R.string.gps_disabled);
        } else {
            gpsMessage = activity.getString(R.string.gps_disabled);
            gpsMessage = gpsMessage + "\n\n(GPS is not enabled. Please go to settings and turn LOCATION on.)";
        }

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // If the check throws, gpsEnabled stays false.
        try {
            gpsEnabled = locationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER);
        } catch (Exception e) { }

        // The service is started as soon as this object is built, whether or not tracking begins.
        Intent serviceIntent = new Intent(activity, Sensor_Service.class);
        activity.startService(serviceIntent);
    }

    /**
     * Returns true only when GPS is on, permission is held or its request is skipped, and the call
     * is not the first one after a return from settings. It returns false after requesting
     * permission (request code 1), after showing the GPS dialog, or after resuming the script.
     */
    private boolean ensureGpsEnabled() {
        /* check for location permission here */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is made only when neither permission is granted; holding either one is
            // enough to go on.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // While pendingRefresh is set, no request is made and the GPS check runs anyway.
                if (!pendingRefresh) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);

                    return false;
                }
            }
        }

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) { }

        if (!gpsEnabled) {
            // The dialog is built once and shown again on later calls.
            if (dialogBuilder == null) {
                dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setMessage(gpsMessage);
                dialogBuilder.setPositiveButton(settingsLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            openedLocationSettings = true;
                        } catch (Exception ex) { }
                    }
                });
                dialogBuilder.setNegativeButton(closeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        openedLocationSettings = false;
                        locationDenied = true;

                        if (activity.workoutScreen != null) {
                            activity.workoutScreen.pauseScript();
                        }
                    }
                });

                dialog = dialogBuilder.create();
            }

            if (dialog != null) {
                dialog.show();

                return false;
            }
        } else {
            // Coming back from settings with GPS now on resumes the script but returns false, so
            // updateTracking does not start tracking in the same call.
            if (openedLocationSettings) {
                locationDenied = false;
                openedLocationSettings = false;

                activity.workoutScreen.playScript();

                return false;
            }
        }

        return true;
    }

    private void registerScreenOffReceiver() {
        if (!screenOffReceiverRegistered) {
            try {
                screenOffReceiverRegistered = true;
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                activity.registerReceiver(screenOffReceiver, intentFilter);
            } catch (Exception e) { }
        }
    }

    private void registerSensorReceiver() {
        if (!sensorReceiverRegistered) {
            try {
                sensorReceiverRegistered = true;
                // Must match the action checked in sensorReceiver.onReceive.
                IntentFilter intentFilter = new IntentFilter("com.weltevo.runningcaloriecounter.app2.Sensor_Service");
                activity.registerReceiver(sensorReceiver, intentFilter);
            } catch (Exception e) { }
        }
    }

    /**
     * A workout still counting keeps the service running; only a stopped one lets the service
     * stop.
     */
    public void stopTracking() {
        Sensor_Service.saveState();
        unregisterSensorReceiver();
        unregisterScreenOffReceiver();

        if (!tracking) {
            try {
                Intent serviceIntent = new Intent(activity, Sensor_Service.class);
                activity.stopService(serviceIntent);
            } catch (Exception e) { }
        }
    }

    /**
     * Only the sensor receiver is dropped; the screen-off receiver stays registered while paused.
     */
    public void onPause() {
        unregisterSensorReceiver();
    }

    public BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.weltevo.runningcaloriecounter.app2.Sensor_Service")) {
                if (activity.workoutScreen != null) {
                    activity.workoutScreen.refreshIfActive();

                    // Cleared here, as in onResume, so the screen refreshes only once per day
                    // change.
                    if (Sensor_Service.dayChanged) {
                        Sensor_Service.dayChanged = false;
                        activity.workoutScreen.refresh();
                    }

                    // The flag is cleared here as in onResume, so the next start is not stopped again.
                    if (Sensor_Service.stoppedByLimit) {
                        Sensor_Service.stoppedByLimit = false;
                        stopCounting();
                        activity.workoutScreen.pause();
                    }
                }
            }
        }
    };

    public BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // The half-second delay runs on the thread that received the broadcast, and
                // tracking is checked again when it runs.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (tracking) {
                            // stopCounting sets tracking to false, so updateTracking starts the
                            // workout again if pendingRefresh and locationDenied are clear and the
                            // GPS checks pass.
                            stopCounting();
                            updateTracking();
                        }
                    }
                }, 500);
            }
        }
    };

    /**
     * Any running workout is stopped before a new one starts; tracking is set and both receivers
     * registered without a GPS check.
     */
    public void onPermissionGranted() {
        activity.workoutScreen.playScript();
        Sensor_Service.stopWorkout();

        tracking = true;
        Sensor_Service.startWorkout();
        registerSensorReceiver();
        registerScreenOffReceiver();
    }

    /**
     * The flag makes the next updateTracking restart the screen and skip the permission request.
     */
    public void requestRefresh() {
        pendingRefresh = true;
        activity.workoutScreen.restart();
        activity.workoutScreen.pauseScript();
    }

    public void unregisterScreenOffReceiver() {
        if (screenOffReceiverRegistered) {
            try {
                screenOffReceiverRegistered = false;
                activity.unregisterReceiver(screenOffReceiver);
            } catch (Exception e) { }
        }
    }

    public void unregisterSensorReceiver() {
        if (sensorReceiverRegistered) {
            try {
                sensorReceiverRegistered = false;
                activity.unregisterReceiver(sensorReceiver);
            } catch (Exception e) { }
        }
    }

    public void onResume() {
        if (Sensor_Service.dayChanged) {
            Sensor_Service.dayChanged = false;
            activity.workoutScreen.refresh();
        }

        // The elapsed-seconds counter is reset on every resume.
        Sensor_Service.elapsedSeconds = 0;

        if (Sensor_Service.stoppedByLimit) {
            Sensor_Service.stoppedByLimit = false;
            stopCounting();
            activity.workoutScreen.pause();
        }

        // Registers again the receiver that onPause removed.
        registerSensorReceiver();

        if (tracking) {
            // GPS is checked again only while a workout is running.
            ensureGpsEnabled();
        }

        activity.workoutScreen.updateDisplay();
    }

    /**
     * Three cases: a pending refresh or an earlier denial restarts the screen, pauses the script
     * and checks GPS again without starting; otherwise a passing check starts the workout once,
     * and a failing one restarts and pauses the screen.
     */
    public void updateTracking() {
        if (pendingRefresh) {
            pendingRefresh = false;

            if (activity.workoutScreen != null) {
                activity.workoutScreen.restart();
                activity.workoutScreen.pauseScript();
            }

            ensureGpsEnabled();
        } else if (!locationDenied) {
            if (ensureGpsEnabled()) {
                if (!tracking) {
                    tracking = true;

                    Sensor_Service.startWorkout();
                    registerSensorReceiver();
                    registerScreenOffReceiver();
                }
            } else {
                if (activity.workoutScreen != null) {
                    activity.workoutScreen.restart();
                    activity.workoutScreen.pauseScript();
                }
            }
        } else {
            locationDenied = false;

            if (activity.workoutScreen != null) {
                activity.workoutScreen.restart();
                activity.workoutScreen.pauseScript();
            }

            ensureGpsEnabled();
        }
    }

    /**
     * Does nothing when no workout is running, so calling it twice is harmless.
     */
    public void stopCounting() {
        if (tracking) {
            tracking = false;

            Sensor_Service.stopWorkout();
        }
    }
}
