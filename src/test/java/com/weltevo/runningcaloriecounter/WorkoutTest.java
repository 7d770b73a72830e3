/*
 * Runs workouts end to end through Phone. The page starts and stops them, simulated GPS fixes feed
 * Sensor_Service, and the tests read both the service's static state and the last js_display the
 * page got. Cases cover the location permission, GPS switched off, auto-pause, screen off, a
 * service created from saved state, reset, saved settings, and which fixes count toward speed and
 * distance.
 */
package com.weltevo.runningcaloriecounter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.provider.Settings;

import com.weltevo.runningcaloriecounter.app2.Sensor_Service;
import com.weltevo.runningcaloriecounter.common.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {

    private int durationAfter(Phone phone, int seconds) {
        phone.waitSeconds(seconds);
        return Sensor_Service.state.durationCount;
    }

    private boolean listening(Phone phone) {
        // True while any location listener is registered, which tells a tracking service from a
        // stopped one.
        return !shadowOf(phone.locationManager).getLocationUpdateListeners().isEmpty();
    }

    @Test
    public void fixesRaiseTheCountsAndStopEndsTheWorkout() {
        Phone phone = new Phone();
        NotificationManager notifications = phone.application.getSystemService(NotificationManager.class);
        phone.startWorkout();
        phone.run(11);
        float[] first = PageRecorder.display();
        phone.run(5);
        float[] second = PageRecorder.display();

        // The first six fixes add no distance, so of 11 fixes about 3.34 m apart only the last
        // five steps count, giving 16.69 m. Five more fixes double that to 33.38 m. Duration grows
        // one second per fix, and 2.8 m/s times 3.6 shows as 10.08 km/h.
        assertEquals(16.69f, first[1], 0.05f);
        assertEquals(33.38f, second[1], 0.05f);
        assertEquals(11, first[2], 0);
        assertEquals(16, second[2], 0);
        assertTrue(first[0] > 0 && second[0] > first[0]);
        // GPS state 2 is what fixes arriving show. It reads 1 after screen off and 4 after
        // inaccurate fixes.
        assertEquals(2, second[3], 0);
        assertEquals(10.08f, second[4], 0.01f);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertNotNull(shadowOf(Sensor_Service.instance).getLastForegroundNotification());

        // Stop freezes the counter and removes the location listener and the notification. It also
        // takes the service out of the foreground.
        phone.call("ps", 0);
        int stopped = Sensor_Service.state.durationCount;
        assertEquals(stopped, durationAfter(phone, 5));
        assertFalse(listening(phone));
        assertFalse(Sensor_Service.state.working);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertTrue(shadowOf(Sensor_Service.instance).isForegroundStopped());
    }

    /** A new phone whose first Start has asked for the location permission and paused the page. */
    private Phone askedForLocation() {
        Phone phone = new Phone();
        phone.call("i", 0);
        phone.waitSeconds(9);
        phone.call("pl", 0);
        // Without the permission, Start pauses the page and opens the system permission request
        // instead of counting.
        assertEquals("js_pause()", PageRecorder.latest());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", phone.opened().getAction());
        return phone;
    }

    @Test
    public void firstStartAsksForLocationAndAGrantStartsCountingThatStopEnds() {
        Phone phone = askedForLocation();
        phone.answerPermission(true);
        assertTrue(PageRecorder.calls.contains("js_play()"));
        assertEquals(3, durationAfter(phone, 3));
        assertTrue(listening(phone));

        phone.call("ps", 0);
        assertEquals(3, durationAfter(phone, 3));
        assertFalse(listening(phone));
    }

    @Test
    public void aDeniedLocationPausesThePageAndTheNextStartAsksAgain() {
        Phone phone = askedForLocation();
        phone.answerPermission(false);
        assertEquals("js_pause()", PageRecorder.latest());
        // A denial counts nothing and leaves the page paused until the next Start, which asks
        // again.
        assertEquals(0, durationAfter(phone, 3));

        phone.call("pl", 0);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", phone.opened().getAction());
        assertFalse(listening(phone));
    }

    @Test
    public void withGpsOffStartShowsTheDialogWhoseButtonsOpenSettingsOrPause() {
        Phone phone = new Phone();
        phone.gps(false);
        phone.startWorkout();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(phone.activity.getString(R.string.gps_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, phone.opened().getAction());

        // Start with GPS still off brings the dialog back. Clearing the record before Close shows
        // that this js_pause comes from the button.
        phone.call("pl", 0);
        PageRecorder.calls.clear();
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("js_pause()", PageRecorder.last("js_pause"));

        phone.gps(true);
        phone.call("pl", 0);
        assertEquals(0, durationAfter(phone, 2));
        phone.call("pl", 0);
        assertEquals(2, durationAfter(phone, 2));
    }

    @Test
    public void resetZeroesTheWorkoutButKeepsTotalsAndScores() {
        Phone phone = new Phone();
        phone.startWorkout();
        phone.run(11);
        float distance = Sensor_Service.state.distanceCount;
        float calories = Sensor_Service.state.caloriesCount;

        // Reset zeroes what the page shows but first adds the workout to the totals, both the
        // distance and the 11 seconds. js_score still reports the calories and distance from
        // before the reset.
        phone.call("rs", 0);
        float[] shown = PageRecorder.display();
        assertEquals(0, shown[0], 0);
        assertEquals(0, shown[1], 0);
        assertEquals(0, shown[2], 0);
        assertEquals(distance, Sensor_Service.state.distanceTotal, 0);
        assertEquals(11, Sensor_Service.state.durationTotal);

        phone.call("sc", 0);
        assertEquals("js_score(" + calories + "," + distance + ")", PageRecorder.last("js_score"));
    }

    @Test
    public void savedSettingsPersistAndReachTheService() {
        Phone phone = new Phone();
        phone.call3("sw", "60");
        phone.call3("sg", "5000");
        phone.call2("sap", -1);
        phone.call2("saph", 2);
        phone.call("sv", 0);

        AppPreferences saved = new AppPreferences(phone.application);
        assertEquals("60", saved.weight);
        assertEquals("5000", saved.goal);
        assertEquals(-1, saved.autoPause);
        assertEquals(2, saved.autoPauseTime);
        assertFalse(Sensor_Service.limitEnabled);

        // A relaunch reads the saved settings again, and the auto-pause time reaches the service.
        // The next run's calories follow distance / 3 × 60 / 400, matching the weight of 60 saved
        // above rather than the 80 each Phone writes to Sensor_Service.weight.
        phone.controller.pause().stop().destroy();
        phone = new Phone();
        assertEquals(2, Sensor_Service.state.autopauseTime);
        phone.startWorkout();
        phone.run(11);
        assertEquals(Sensor_Service.state.distanceCount / 3 * 60 / 400, Sensor_Service.state.caloriesCount, 0.001f);
    }

    @Test
    public void autoPauseStopsAForgottenWorkoutAndTheResumedPageIsPaused() {
        Phone phone = new Phone();
        phone.call2("saph", 1);
        phone.startWorkout();
        // Auto-pause stops the workout while the activity is in the background. On return the page
        // gets js_pause, and the next Start counts on from the frozen value.
        phone.pause();
        phone.waitSeconds(3601);
        assertFalse(Sensor_Service.state.working);
        int stopped = Sensor_Service.state.durationCount;
        assertEquals(stopped, durationAfter(phone, 5));

        PageRecorder.calls.clear();
        phone.resume();
        assertTrue(PageRecorder.calls.contains("js_pause()"));
        phone.call("pl", 0);
        assertEquals(stopped + 2, durationAfter(phone, 2));
    }

    @Test
    public void autoPauseWithThePageInFrontPausesItAndTheNextStartCounts() {
        Phone phone = new Phone();
        phone.call2("saph", 1);
        phone.startWorkout();
        // With the activity in front, the page gets js_pause as soon as auto-pause stops the
        // workout.
        phone.waitSeconds(3601);
        assertEquals("js_pause()", PageRecorder.latest());
        int stopped = Sensor_Service.state.durationCount;

        phone.call("pl", 0);
        assertEquals(stopped + 2, durationAfter(phone, 2));
    }

    @Test
    public void gpsTurnedOffMidWorkoutPausesItAndBackOnResumesIt() {
        Phone phone = new Phone();
        phone.startWorkout();
        phone.waitSeconds(2);
        phone.gps(false);
        // GPS off during a workout freezes the count at the two seconds already run. Once GPS is
        // back on, counting and listening resume.
        assertEquals(2, durationAfter(phone, 3));

        phone.gps(true);
        assertEquals(5, durationAfter(phone, 3));
        assertTrue(listening(phone));
    }

    @Test
    public void screenOffWhileTrackingRestartsCounting() {
        Phone phone = new Phone();
        phone.startWorkout();
        phone.run(1);
        assertEquals(2, PageRecorder.display()[3], 0);

        // Screen off drops the GPS state from 2 to 1 but keeps the workout running and counting.
        phone.screenOff();
        assertEquals(1, PageRecorder.display()[3], 0);
        assertTrue(Sensor_Service.state.working);
        assertTrue(listening(phone));
        int restarted = Sensor_Service.state.durationCount;
        assertEquals(restarted + 3, durationAfter(phone, 3));
    }

    @Test
    public void aServiceCreatedWhileAWorkoutWasSavedResumesIt() {
        Phone phone = new Phone();
        // Marks a workout as running in saved state. A service created afterwards starts listening
        // and counting with no Start from the page.
        Sensor_Service.state.working = true;
        Sensor_Service.state.saveState();

        Robolectric.buildService(Sensor_Service.class).create();
        assertTrue(listening(phone));
        assertEquals(3, durationAfter(phone, 3));
    }

    @Test
    public void speedNeedsSixFixesAndJitterAddsNoDistance() {
        Phone phone = new Phone();
        phone.startWorkout();
        for (int i = 0; i < 11; i++) {
            // Fixes 0.000003 degrees of latitude apart move about 0.33 m each. Speed stays 0 for
            // the first six fixes, then shows 2.8 m/s as 10.08 km/h, and such small steps add no
            // distance.
            phone.fix(52.37 + i * 0.000003, 4.89, 2.8f, 8);
            phone.waitSeconds(1);
            assertEquals(i < 6 ? 0 : 10.08f, PageRecorder.display()[4], 0.01f);
        }
        assertEquals(0, Sensor_Service.state.distanceCount, 0);
    }

    @Test
    public void fastFixesAddDistanceWithoutCaloriesAndPoorFastFixesAreSkipped() {
        Phone phone = new Phone();
        phone.startWorkout();
        // Steps of 0.0001 degrees are about 11.1 m, so at 12 m/s the five counted steps give 55.6
        // m of distance but no calories.
        phone.run(11, 0.0001, 12f, 8);
        assertEquals(55.6f, Sensor_Service.state.distanceCount, 0.1f);
        assertEquals(0, Sensor_Service.state.caloriesCount, 0);

        phone.call("rs", 0);
        // With 40 m accuracy the fixes add no distance.
        phone.run(11, 0.0001, 2.8f, 40);
        assertEquals(0, Sensor_Service.state.distanceCount, 0);
        assertEquals(4, PageRecorder.display()[3], 0);
    }
}
