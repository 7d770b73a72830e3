/*
 * Drives MainActivity through Phone and checks the page calls PageRecorder kept, the views shown,
 * the intents started and whether the activity finishes. Phone sends every page call from a thread
 * of its own, and PageRecorder throws on any WebView call off the main thread. So each test also
 * shows that the app posts its replies back to the main thread. The tests cover the first launch,
 * the lock overlay, the ad banner, the rating prompt, the lock dialog and the back button.
 */
package com.weltevo.runningcaloriecounter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.weltevo.runningcaloriecounter.app2.Sensor_Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    private int visibility(Phone phone, int id) {
        return phone.activity.findViewById(id).getVisibility();
    }

    @Test
    public void theFirstLaunchLoadsThePageAndUnlocksItOnceTheAdPollGivesUp() {
        Phone phone = new Phone();
        assertEquals("file:///android_asset/index.html", shadowOf(phone.activity.webView).getLastLoadedUrl());
        assertTrue(phone.activity.webView.getSettings().getJavaScriptEnabled());

        phone.call("i", 0);
        assertEquals("js_display(0.0,0.0,0,1,0.0,0.0)", PageRecorder.latest());
        // js_init is sent just before the zeroed js_display, so it is second from the end.
        assertTrue(PageRecorder.calls.get(PageRecorder.calls.size() - 2).startsWith("js_init('Mon_Tue_Wed_Thu_Fri_Sat_Sun','Jan_"));
        phone.waitSeconds(7);
        assertEquals(View.VISIBLE, visibility(phone, R.id.l));
        phone.waitSeconds(1);
        assertEquals(View.GONE, visibility(phone, R.id.l));
    }

    @Test
    public void aSecondLaunchTheSameDayUnlocksAtOnceAndAddsTheBanner() {
        // Robolectric keeps what the first launch stored for the rest of this test, so the second
        // Phone starts after an earlier launch on the same day.
        new Phone().controller.pause().stop().destroy();
        Phone phone = new Phone();
        assertEquals(View.GONE, visibility(phone, R.id.l));
        assertTrue(((ViewGroup) phone.activity.findViewById(R.id.a)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void backAfterManyPausesAsksForARatingOnceAndTheStarsDecide() {
        Phone phone = new Phone();
        phone.call("i", 0);
        phone.waitSeconds(9);
        // Six pause and resume cycles come before Back. The second Back checks that js_rate is
        // sent only once and that neither Back closes the activity.
        for (int i = 0; i < 6; i++) {
            phone.pause();
            phone.resume();
        }
        phone.back();
        phone.back();
        assertEquals(1, Collections.frequency(PageRecorder.calls, "js_rate()"));
        assertFalse(phone.activity.isFinishing());

        // A two-star answer opens nothing, while five stars open the store page and set
        // preferences.rated.
        phone.call2("ra", 2);
        assertNull(phone.opened());
        phone.call2("ra", 5);
        assertEquals("market://details?id=com.weltevo.runningcaloriecounter", phone.opened().getDataString());
        assertTrue(phone.activity.preferences.rated);
        phone.call("pp", 0);
        assertEquals("http://www.appmaker.example/privacy-policy/?l=en", phone.opened().getDataString());
    }

    @Test
    public void theLockOverlayHidesWithItsButton() {
        Phone phone = new Phone();
        phone.call("l", 0);
        assertEquals(View.VISIBLE, visibility(phone, R.id.dialogs));
        assertEquals(View.VISIBLE, visibility(phone, R.id.dialog_lock));
        phone.back();
        assertFalse(phone.activity.isFinishing());

        phone.unlock();
        assertEquals(View.GONE, visibility(phone, R.id.dialogs));
        assertEquals("js_close()", PageRecorder.last("js_close"));
    }

    @Test
    public void backAsksBeforeLeavingAWorkoutAndClosesAnOpenMenuFirst() {
        Phone phone = new Phone();
        phone.startWorkout();
        // With a menu open, Back only closes the menu. Once the menu is closed, Back asks before
        // leaving through js_exit, and only the drc answer finishes the activity and stops the
        // workout.
        phone.call2("mo", 0);
        phone.back();
        assertEquals("js_close()", PageRecorder.last("js_close"));
        phone.call2("mc", 0);

        phone.back();
        assertEquals("js_exit()", PageRecorder.last("js_exit"));
        assertFalse(phone.activity.isFinishing());
        phone.call("drc", 0);
        assertTrue(phone.activity.isFinishing());
        assertFalse(Sensor_Service.state.working);
    }
}
