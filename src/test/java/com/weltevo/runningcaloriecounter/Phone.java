package com.weltevo.runningcaloriecounter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.weltevo.runningcaloriecounter.app2.Sensor_Service;
import com.weltevo.runningcaloriecounter.common.JsBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.time.Instant;

/**
 * Plays the phone's part around the app: launches MainActivity, creates Sensor_Service as Android
 * does after startService, and turns host events into what Android would deliver.
 */
public class Phone {

    /**
     * Both location permissions are granted and answered together.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    public final Application application = RuntimeEnvironment.getApplication();
    public final LocationManager locationManager = application.getSystemService(LocationManager.class);
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final JsBridge page;

    /**
     * Latitude offset carried between runs, so a later run goes on north from the last location.
     */
    private double north = 0;

    /** A new phone: the clock shows the real date, GPS is on and location is not yet granted. */
    public Phone() {
        this(Instant.now().toEpochMilli());
    }

    public Phone(long clock) {
        // Robolectric reports every broadcast on stderr, once a second while a workout runs.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        // The clock is set before launch, so the given date decides what counts as today.
        SystemClock.setCurrentTimeMillis(clock);
        // Clears the static list, so a test sees only this phone's calls.
        PageRecorder.calls.clear();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Each run is a new process: the service's statics start empty.
        Sensor_Service.locationManager = null;
        Sensor_Service.elapsedSeconds = 0;
        Sensor_Service.weight = 80f;
        Sensor_Service.stoppedByLimit = false;
        Sensor_Service.dayChanged = false;
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Robolectric.buildService(Sensor_Service.class).create();
        // The page reaches the app through the interface registered as "Android".
        page = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        // Runs what the launch posted to the main looper.
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void waitSeconds(long seconds) {
        // idleFor moves the clock on and runs tasks due in that time, such as once-a-second ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public void call(String name, int value) {
        fromPage(() -> page.call(name, value));
    }

    public void call2(String name, int value) {
        fromPage(() -> page.call2(name, value));
    }

    public void call3(String name, String text) {
        fromPage(() -> page.call3(name, text));
    }

    /** Runs a page call on a thread of its own, as the WebView's bridge does, and rethrows what it threw. */
    private void fromPage(Runnable call) {
        // An array, so the handler lambda can write to it.
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(call, "JavaBridge");
        bridge.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        bridge.start();
        try {
            // join waits for the call, so what it posted is queued before idle runs it.
            bridge.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (thrown[0] != null) {
            throw new RuntimeException(thrown[0]);
        }
        idle();
    }

    public void fix(double latitude, double longitude, float speed, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        // Stamped with the phone clock that the constructor set.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    /** Answers the pending location permission request, as Android's permission screen does. */
    public void answerPermission(boolean granted) {
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (granted) {
            // Granted before the answer is delivered, so a check made while handling it finds the
            // permission held.
            shadowOf(application).grantPermissions(LOCATION);
        }
        // The same result for both permissions, under the extra keys Android's permission screen
        // returns.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result, result });
        // Delivered with request code 1.
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", 1, Activity.RESULT_OK, answer);
        idle();
    }

    public void gps(boolean on) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        idle();
    }

    /** Starts a workout as a user does once location is allowed: the page's start, the unlock, Start. */
    public void startWorkout() {
        shadowOf(application).grantPermissions(LOCATION);
        call("i", 0);
        // Nine seconds outlasts the eight after which the lock overlay is gone.
        waitSeconds(9);
        call("pl", 0);
    }

    /** Runs north at 10 km/h: fixes 3.3 m apart, one a second, with good accuracy. */
    public void run(int fixes) {
        // 0.00003 degrees of latitude is about 3.34 m. 2.8 m/s is 10.08 km/h.
        run(fixes, 0.00003, 2.8f, 8);
    }

    /** Runs north: fixes the given degrees of latitude apart, one a second. */
    public void run(int fixes, double step, float speed, float accuracy) {
        // The offset grows after each location, so the first one sent sits at the previous end.
        for (int i = 0; i < fixes; i++, north += step) {
            fix(52.37 + north, 4.89, speed, accuracy);
            waitSeconds(1);
        }
    }

    public void back() {
        activity.onBackPressed();
        idle();
    }

    public void pause() {
        controller.pause();
        idle();
    }

    public void resume() {
        controller.resume();
        idle();
    }

    public void screenOff() {
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitSeconds(1);
    }

    /** Presses a button of the dialog showing: BUTTON_POSITIVE is Settings, BUTTON_NEGATIVE Close. */
    public void press(int button) {
        // The latest dialog, which may already be closed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    public void unlock() {
        activity.findViewById(R.id.btn_unlock).performClick();
        idle();
    }

    /** The intent of the next activity the app started, or null. */
    public Intent opened() {
        // Each call takes one intent off the started list, so repeated calls give the next one,
        // then null.
        return shadowOf(application).getNextStartedActivity();
    }
}
