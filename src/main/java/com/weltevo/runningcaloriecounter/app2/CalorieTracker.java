package com.weltevo.runningcaloriecounter.app2;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CalorieTracker {
    public PedometerDatabase store;

    public CalorieTracker(Context context) {
        store = new PedometerDatabase(context);
    }

    public void flush() {
        if (store != null) {
            store.closeDatabase();
        }
    }

    /**
     * Writes the running totals once the clock hour changes since state.startDate, then zeroes
     * them and stamps the current time.
     */
    public void recordCalories() {
        String lastMinute;

        String currentHour;
        String lastHour;

        String currentDay;
        String lastDay;

        Long currentTime = System.currentTimeMillis();

        SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH", Locale.ENGLISH);
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

        SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

        lastHour = hourFormat.format(Sensor_Service.state.startDate);
        currentHour = hourFormat.format(currentTime);

        // firstLaunch suppresses one save and is cleared below on every call; a zero startDate
        // suppresses the save until it is stamped.
        if (!Sensor_Service.state.firstLaunch && Sensor_Service.state.startDate != 0 && !lastHour.equals(currentHour)) {
            // The record is stored under the minute the totals were last stamped, not the current
            // time.
            lastMinute = minuteFormat.format(Sensor_Service.state.startDate);

            /* save the previous hour's totals */
            if (store.insertRecord(lastMinute,
                    Sensor_Service.state.distanceTotal,
                    Sensor_Service.state.caloriesTotal,
                    Sensor_Service.state.durationTotal)) {
                // Totals are reset only after a successful save, so a failed save keeps them for
                // the next attempt.
                Sensor_Service.state.durationTotal = 0;
                Sensor_Service.state.distanceTotal = 0f;
                Sensor_Service.state.caloriesTotal = 0f;

                lastDay = dayFormat.format(Sensor_Service.state.startDate);
                currentDay = dayFormat.format(currentTime);

                Sensor_Service.state.startDate = currentTime;

                if (!lastDay.equals(currentDay)) {
                    Sensor_Service.dayChanged = true;
                    Sensor_Service.onNewDay();
                }

                Sensor_Service.saveState();
            }
        }

        Sensor_Service.state.firstLaunch = false;

        // A zero timestamp means no start yet; a first call only stamps the time.
        if (Sensor_Service.state.startDate == 0) {
            Sensor_Service.state.startDate = currentTime;
            Sensor_Service.saveState();
        }
    }
}
