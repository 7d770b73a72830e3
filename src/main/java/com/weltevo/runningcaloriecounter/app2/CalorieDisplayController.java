/*
 * Drives a web view's page from the sensor service's static workout state by loading javascript:
 * URLs that call page functions such as js_init, js_display, js_play and js_pause. initialize
 * sends js_init and opens the gate that lets updateDisplay send values. resume opens a second
 * gate, but only when the service controller reports ready. startSession needs both gates, and
 * refreshIfActive needs the session flag plus resume's gate. Chart navigation goes to a
 * ChartController built in the constructor, and session start and stop go to the activity's
 * service controller.
 */
package com.weltevo.runningcaloriecounter.app2;

import android.os.Handler;
import android.widget.Toast;

import com.weltevo.runningcaloriecounter.MainActivity;
import com.weltevo.runningcaloriecounter.common.WorkoutState;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

// Passes the sensor service's run state to the web view's scripts and relays
// the scripts' requests to the chart and sensor controllers.
public class CalorieDisplayController {

    private Runnable pollTask;
    /**
     * Set by startSession and cleared by stopSession; together with resumed it gates
     * refreshIfActive.
     */
    public boolean running = false;
    /**
     * Set only by resume, and only when the service controller is ready; no shown method clears
     * it.
     */
    private boolean resumed = false;
    /**
     * Sent as the third js_init argument.
     */
    public int displayMode = 1;
    /**
     * Set right after js_init is sent, so updateDisplay sends nothing before the page is
     * initialized.
     */
    private boolean jsReady = false;
    private MainActivity activity;
    private String summaryMessage;
    private String toastMessage;
    private ChartController chart;
    private DecimalFormat numberFormat;
    private DecimalFormatSymbols formatSymbols;
    private char separator;
    private Handler handler;

    public CalorieDisplayController(MainActivity context) {
        activity = context;
        chart = new ChartController(context);
        // The no-argument Handler binds to the calling thread's looper, so the poll task runs on
        // that thread.
        handler = new Handler();
    }

    private void showToast(String message) {
        // Any exception from building or showing the toast is swallowed and never reaches the
        // caller.
        try {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) { }
    }

    public void pause() {
        // Clears the service's active flag and elapsed seconds before telling the script to pause.
        Sensor_Service.active = false;
        Sensor_Service.elapsedSeconds = 0;
        activity.webView.loadUrl("javascript:js_pause()");
    }

    public void resume() {
        // Without a ready service controller the call does nothing, which leaves startSession and
        // refreshIfActive blocked.
        if (activity.serviceController.ready) {
            resumed = true;
            WorkoutState state = Sensor_Service.state;
            if (state != null && state.working)
                activity.webView.loadUrl("javascript:js_play()");
        }
    }

    public void refresh() {
        updateDisplay();
        schedulePoll();
    }

    public void schedulePoll() {
        // Reads state without a null check, unlike updateDisplay, so this needs the service to
        // have set its state first.
        if (Sensor_Service.state.firstLaunch) {
            // Waits until the activity has resumed, then shows the pending toast once.
            pollTask = new Runnable() {
                @Override
                public void run() {
                    if (resumed) {
                        showToast(toastMessage);
                    } else {
                        // Rechecks once a second. If resume arrives 2.5 s after scheduling, the
                        // runs at 1 s and 2 s repost, and the run at 3 s shows the toast and
                        // stops.
                        handler.postDelayed(this, 1000L);
                    }
                }
            };
            handler.postDelayed(pollTask, 1000L);
        }
    }

    public void updateDisplay() {
        if (jsReady && Sensor_Service.state != null) {
            // Arguments go in the order calories, distance, duration, speed state, current speed
            // and max speed, each turned into text by string concatenation.
            activity.webView.loadUrl("javascript:js_display(" + Sensor_Service.state.caloriesCount + "," +
                    Sensor_Service.state.distanceCount + "," + Sensor_Service.state.durationCount + "," +
                    Sensor_Service.speedState + "," +
                    Sensor_Service.currentSpeed + "," +
                    Sensor_Service.state.maxSpeed + ")");
        }
    }

    public void refreshIfActive() {
        if (running && resumed) {
            updateDisplay();
        }
    }

    public void pauseScript() {
        activity.webView.loadUrl("javascript:js_pause()");
    }

    public void playScript() {
        activity.webView.loadUrl("javascript:js_play()");
    }

    public void restart() {
        // Speed state is reset to 1 before redisplaying, so the page receives the reset value at
        // once.
        Sensor_Service.speedState = 1;
        updateDisplay();
    }

    public void initialize() {
        checkSupport();
        // The chart's name values are spliced in as script arguments, so they must already be
        // valid script expressions.
        activity.webView.loadUrl("javascript:js_init(" + chart.getWeekdayNamesMondayFirst() + "," + chart.getShortMonthNames() + "," + displayMode + ")");
        jsReady = true;
        updateDisplay();
        if (resumed) {
            WorkoutState state = Sensor_Service.state;
            if (state != null && state.working)
                activity.webView.loadUrl("javascript:js_play()");
        }
    }

    public void showPreviousPeriod() {
        chart.showPreviousPeriod();
    }

    public void stopSession() {
        running = false;
        SensorController controller = activity.serviceController;
        // A missing service controller skips the stop, but running is still cleared.
        if (controller != null) controller.stopCounting();
    }

    public void startSession() {
        // Start requests made before the page is initialized and the activity has resumed are
        // dropped, and running stays false.
        if (jsReady && resumed) {
            running = true;
            SensorController controller = activity.serviceController;
            if (controller != null) controller.updateTracking();
        }
    }

    public void showNextPeriod() {
        chart.showNextPeriod();
    }

    public void reloadPeriods() {
        chart.reloadPeriods();
    }

    public void updateScore() {
        // Reads state without a null check, so the service state must already exist.
        activity.webView.loadUrl("javascript:js_score(" + Sensor_Service.state.caloriesScore + "," + Sensor_Service.state.distanceScore + ")");
    }

    public void renderTable() {
        chart.renderTable();
    }

    public void resetWorkout() {
        Sensor_Service.resetWorkout();
    }

    public void requestDisplay() {
        updateDisplay();
    }

    public void checkSupport() {
        if (activity.serviceController.ready) activity.webView.loadUrl("javascript:js_support()");
    }
}
