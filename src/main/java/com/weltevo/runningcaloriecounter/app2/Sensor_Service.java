/*
 * Runs GPS workout tracking as an Android service whose state lives mostly in static fields, so
 * the activity can call the static controls and read the counters directly. onCreate has to run
 * first, because it sets instance, appContext, state, logger, handler and tickTask, which the
 * static controls dereference. During a workout, LocationTracker turns GPS fixes into distance and
 * a pending segment, and a one-second tick turns that segment into calories, advances the
 * durations and broadcasts an update. Counters are saved through WorkoutState, and a persisted
 * working flag lets a recreated service resume tracking.
 */
package com.weltevo.runningcaloriecounter.app2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.weltevo.runningcaloriecounter.MainActivity;
import com.weltevo.runningcaloriecounter.R;
import com.weltevo.runningcaloriecounter.common.AppPreferences;
import com.weltevo.runningcaloriecounter.common.WorkoutState;

public class Sensor_Service extends Service {
    /**
     * Divisor in the tick's calorie formula, applied to a distance segment rather than to steps.
     */
    private static final float MAX_REALISTIC_CALORIES_PER_STEP = 3.0f;
    private static String channelId = "_81188122";
    private static Handler handler;
    private static int notificationId = 81188122;
    private static Runnable tickTask;
    /**
     * Float copy of the string weight held in WorkoutState, 80 until setWeight runs.
     */
    public static float weight = 80.0F;
    public static Context appContext = null;
    public static Sensor_Service instance = null;
    public static boolean dayChanged = false;
    public static WorkoutState state = null;
    public static CalorieTracker logger = null;
    public static LocationManager locationManager = null;
    public static LocationTracker locationListener = null;
    public static Location lastLocation = null;
    /**
     * Seconds counted by tickTask toward the time limit; no method here resets it, so the count
     * carries over pauses and restarts while the process lives.
     */
    public static int elapsedSeconds = 0;
    NotificationChannel channel;
    private NotificationCompat.Builder notificationBuilder;
    public static float accuracy = 0.0f;
    public static float currentSpeed = 0.0f;
    /**
     * Accuracy band from updateSpeedState: 1 no accuracy, 2 up to 15 m, 3 up to 30 m, 4 worse than
     * that.
     */
    public static int speedState = 1;
    public static boolean active = false;
    /**
     * Set when the tick's time limit stops the workout; limitEnabled is false only when autopause
     * is -1.
     */
    public static boolean stoppedByLimit = false;
    public static boolean limitEnabled = true;
    private static NotificationManager notificationManager = null;
    private static Notification notification = null;
    /**
     * Counts accepted fixes, and drives both the speed warm-up and the sampling of distance on
     * every fifth fix.
     */
    private static int fixCount = 0;
    private float segmentDistance = 0.0F;
    private float tickCalories = 0.0F;
    /**
     * Latest sampled segment waiting for the next tick to turn it into calories; each new fix
     * clears it first.
     */
    private float pendingDistance = 0.0F;
    private float speedKmh = 0.0F;
    private boolean skipUpdate = false;
    /**
     * Ticks since this instance was created; only the first two skip the calorie step.
     */
    private float tickCount = 0.0F;

    /**
     * The string has to parse as a float, otherwise NumberFormatException reaches the caller.
     */
    public static void setWeight(String weight) {
        Sensor_Service.weight = Float.parseFloat(weight);
    }

    /**
     * Needs state, so onCreate must have run.
     */
    public static void setAutopause(int autopause) {
        state.autopause = autopause;
        refreshAutopauseFlag();
    }

    public static void setAutopauseTime(int autopauseTime) {
        state.autopauseTime = autopauseTime;
    }

    /**
     * Reads back the settings the activity has just saved, so the running service uses them.
     */
    public void updateSettings() {
        AppPreferences preferences = new AppPreferences(this);
        state.weight = preferences.weight;
        setWeight(preferences.weight);
        state.historyActive = preferences.historyActive;
        state.historyDateActive = preferences.historyDateActive;
        setAutopause(preferences.autoPause);
        setAutopauseTime(preferences.autoPauseTime);
        // Persists the refreshed settings together with the current counters.
        saveState();
    }

    /**
     * Tells the activity's receiver, which sees dayChanged and refreshes its display.
     */
    public static void onNewDay() {
        broadcastUpdate();
    }

    /**
     * Closes the record store when the activity goes; the service itself lives on while tracking.
     */
    public static void release() {
        if (logger != null) {
            logger.flush();
        }
    }

    private void setupNotification() {
        try {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_PACKAGE
            );

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
            notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.app_name));
            notificationBuilder.setChannelId(channelId);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setContentIntent(pendingIntent);

            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR stops the notification being removed by the user's clear-all action.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager != null) {
                    // The channel is deleted and recreated so its silent, low-importance settings
                    // take effect, since creating a channel whose ID already exists does not
                    // change its importance, sound or vibration.
                    notificationManager.deleteNotificationChannel(channelId);
                }
                channel = new NotificationChannel(channelId, appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.enableLights(false);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Leaves the foreground and removes the notification, and does nothing when setupNotification
     * never got the manager.
     */
    public static void cancelNotification() {
        if (notificationManager != null) {
            try {
                instance.stopForeground(true);
                notificationManager.cancel(notificationId);
            } catch (Exception ignored) { }
        }
    }

    public static void showNotification() {
        if (notificationManager != null) {
            try {
                // In the foreground the system keeps the service running while the app is away.
                instance.startForeground(notificationId, notification);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Removing the listener first keeps repeated starts from registering it twice, and a minimum
     * time and distance of 0 asks for every GPS fix. If the request throws, for example
     * SecurityException without location permission, working is not set and nothing is reported.
     */
    private static void startLocationUpdates() {
        try {
            locationManager.removeUpdates(locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            state.working = true;
            saveState();
        } catch (Exception ignored) { }
    }

    /**
     * Clears only the per-workout counters while totals and scores keep adding up; resetting
     * lastLocation and fixCount makes the next sampled fix a fresh starting point instead of a
     * segment measured from the old position.
     */
    public static void resetWorkout() {
        state.distanceCount = 0.0f;
        state.caloriesCount = 0.0f;
        state.durationCount = 0;
        state.maxSpeed = 0.0f;
        lastLocation = null;
        fixCount = 0;
        state.saveState();
        broadcastUpdate();
    }

    /**
     * Besides sending the intent, this raises state.maxSpeed to currentSpeed when that is higher,
     * so the maximum is updated on each tick and each accepted fix but is only saved by a later
     * save.
     */
    public static void broadcastUpdate() {
        Intent intent = new Intent("com.weltevo.runningcaloriecounter.app2.Sensor_Service");
        if (currentSpeed > state.maxSpeed) {
            state.maxSpeed = currentSpeed;
        }
        appContext.sendBroadcast(intent);
    }

    public static void refreshAutopauseFlag() {
        limitEnabled = state.autopause != -1;
    }

    public static void saveState() {
        try {
            state.saveState();
        } catch (Exception ignored) { }
    }

    /**
     * A boundary value belongs to the lower band, so 15 m is band 2 and 30 m is band 3; accuracy
     * arrives truncated to whole metres, so 15.8 is read as 15.
     */
    private void updateSpeedState() {
        if (accuracy == 0.0F && speedState != 1) speedState = 1;
        if (accuracy > 0.0F && accuracy <= 15.0F && speedState != 2) speedState = 2;
        if (accuracy > 15.0F && accuracy <= 30.0F && speedState != 3) speedState = 3;
        if (accuracy > 30.0F && speedState != 4) speedState = 4;
    }


    /**
     * Removing the callback before posting keeps a single tick chain even when startWorkout runs
     * twice, as onProviderEnabled can make it do; the first tick follows one second later.
     */
    public static void startWorkout() {
        lastLocation = null;
        fixCount = 0;
        speedState = 1;
        currentSpeed = 0.0f;
        try {
            handler.removeCallbacks(tickTask);
            handler.postDelayed(tickTask, 1000L);
        } catch (Exception ignored) { }
        startLocationUpdates();
        broadcastUpdate();
        showNotification();
    }

    /**
     * Both onDestroy and the tick's time limit end here, recording calories and flushing the
     * logger before the notification goes.
     */
    public static void stopWorkout() {
        stopLocationUpdates();
        if (state != null) {
            state.saveState();
        }
        try {
            handler.removeCallbacks(tickTask);
        } catch (Exception ignored) { }
        if (logger != null) {
            logger.recordCalories();
            logger.flush();
        }
        cancelNotification();
    }

    /**
     * Unlike stopWorkout, this leaves the calorie logger untouched, and the listener registered so
     * that onProviderEnabled can resume the workout.
     */
    public static void pauseWorkout() {
        try {
            handler.removeCallbacks(tickTask);
        } catch (Exception ignored) { }
        state.working = false;
        saveState();
        speedState = 1;
        cancelNotification();
    }

    private static void stopLocationUpdates() {
        try {
            locationManager.removeUpdates(locationListener);
            state.working = false;
            saveState();
            speedState = 1;
        } catch (Exception ignored) { }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        appContext = this;
        instance = this;
        state = new WorkoutState(appContext);
        logger = new CalorieTracker(appContext);
        // state is loaded before the weight and the autopause flag are taken from it.
        setWeight(state.weight);

        refreshAutopauseFlag();

        if (locationManager == null) {
            try {
                locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            } catch (Exception ignored) { }
        }
        locationListener = new LocationTracker();
        // The no-argument Handler binds to the looper of onCreate's thread, the main thread, so
        // tickTask runs there too.
        handler = new Handler();
        tickTask = new Runnable() {
            @Override
            public void run() {
                state.durationCount++;
                state.durationTotal++;

                tickCount++;

                // Calories come only after the first two ticks and only when a fix left a pending
                // segment: pendingDistance / 3 * (weight / 400), so a 30 m segment at 80 kg adds
                // 30 / 3 * 0.2 = 2.0 to each calorie counter.
                if (tickCount > 2.0F && pendingDistance > 0) {
                    tickCalories = pendingDistance / MAX_REALISTIC_CALORIES_PER_STEP * (weight / 400.0F);
                    state.caloriesCount += tickCalories;
                    state.caloriesTotal += tickCalories;
                    state.caloriesScore += tickCalories;
                    pendingDistance = 0.0F;
                }

                broadcastUpdate();

                elapsedSeconds++;
                // The limit is autopauseTime hours; with the default 3 the workout and the service
                // stop once elapsedSeconds passes 10800, and skipping the repost ends the tick
                // chain.
                if (limitEnabled && elapsedSeconds > state.autopauseTime * 60 * 60) {
                    stoppedByLimit = true;
                    stopWorkout();
                    stopSelf();
                } else {
                    // Every 60 counted seconds of the current workout, the logger records
                    // calories.
                    if (state.durationCount % 60 == 0) {
                        logger.recordCalories();
                    }
                    handler.postDelayed(this, 1000L);
                }
            }
        };

        setupNotification();

        // A working flag saved before the service was killed resumes tracking when the system
        // recreates it.
        if (state.working) {
            startWorkout();
        }

        logger.recordCalories();
    }

    @Override
    public void onDestroy() {
        stopWorkout();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then resumes from the saved state.
        return START_STICKY;
    }

    public class LocationTracker implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Clearing here means a pending segment that no tick consumed before the next fix is
            // dropped.
            segmentDistance = 0.0F;
            tickCalories = 0.0F;
            pendingDistance = 0.0F;

            speedKmh = location.getSpeed() * 3.6F;
            accuracy = (int) location.getAccuracy();
            updateSpeedState();

            // In the poorest accuracy band a fix above 5 km/h is ignored entirely, with no speed,
            // distance, count or broadcast.
            if (speedState == 4 && speedKmh > 5.0F) {
                skipUpdate = true;
            } else {
                skipUpdate = false;
            }

            // During the first six accepted fixes only speeds under 5 km/h are taken, so early
            // fixes cannot show 5 km/h or more.
            boolean speedConfirmed = fixCount > 5 || speedKmh < 5.0F;
            if (speedConfirmed && !skipUpdate) {
                currentSpeed = speedKmh;
            }

            // Distance is measured only on every fifth accepted fix, starting from fixCount 0,
            // against the previous sampled location, so one segment spans about five fixes.
            if (location != null && !skipUpdate && fixCount % 5 == 0) {
                if (lastLocation != null) {
                    segmentDistance = lastLocation.distanceTo(location);
                    // Segments under 2 m are treated as no movement.
                    if (segmentDistance < 2.0F) segmentDistance = 0.0F;

                    // A segment counts only above 0.5 km/h; distance is added below 400 km/h, but
                    // calories are queued only below 40 km/h, so faster travel adds distance
                    // without calories.
                    if (segmentDistance > 0.0F && currentSpeed > 0.5F) {
                        if (currentSpeed < 40.0F) {
                            pendingDistance = segmentDistance;
                        }
                        if (currentSpeed < 400.0F) {
                            state.distanceCount += segmentDistance;
                            state.distanceTotal += segmentDistance;
                            state.distanceScore += segmentDistance;
                        }
                    }
                }
                lastLocation = location;
            }

            if (!skipUpdate) {
                fixCount++;
                // Wrapping to 0 restarts the six-fix warm-up and keeps the modulo sampling going.
                if (fixCount > 1000000) fixCount = 0;

                broadcastUpdate();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Turning GPS off pauses with the listener still registered, and turning it back on
            // calls startWorkout, which restarts the tick and the updates.
            pauseWorkout();
        }

        @Override
        public void onProviderEnabled(String provider) {
            startWorkout();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
