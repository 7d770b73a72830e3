package com.weltevo.runningcaloriecounter.app2;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CalorieTracker {
    public RecordStore store;

    public CalorieTracker(Context context) {
        store = new RecordStore(context);
    }

    public void flush() {
        if (store != null) {
            store.close();
        }
    }

    /**
     * Writes the running totals once the clock hour changes since workout.timestamp, then zeroes
     * them and stamps the current time.
     */
    public void recordCalories() {
        String lastMinute;

        String currentHour;
        String lastHour;

        String currentDay;
        String lastDay;

        Long currentTime = System.currentTimeMillis();

        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH", Locale.ENGLISH);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

        SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

        lastHour = dateFormat1.format(Sensor_Service.workout.timestamp);
        currentHour = dateFormat1.format(currentTime);

        // skipSave suppresses one save and is cleared below on every call.
        if (!Sensor_Service.workout.skipSave && !lastHour.equals(currentHour)) {
            // The record is stored under the minute the totals were last stamped, not the current
            // time.
            lastMinute = dateFormat3.format(Sensor_Service.workout.timestamp);

            /* save the previous hour's totals */
            if (store.saveRecord(lastMinute,
                    Sensor_Service.workout.calories,
                    Sensor_Service.workout.distance,
                    Sensor_Service.workout.duration)) {
                // Totals are reset only after a successful save, so a failed save keeps them for
                // the next attempt.
                Sensor_Service.workout.duration = 0;
                Sensor_Service.workout.distance = 0f;
                Sensor_Service.workout.calories = 0f;

                lastDay = dateFormat2.format(Sensor_Service.workout.timestamp);
                currentDay = dateFormat2.format(currentTime);

                Sensor_Service.workout.timestamp = currentTime;

                if (!lastDay.equals(currentDay)) {
                    Sensor_Service.dayChanged = true;
                    Sensor_Service.onNewDay();
                }

                Sensor_Service.saveState();
            }
        }

        Sensor_Service.workout.skipSave = false;

        // A zero timestamp means no start yet; a first call only stamps the time, since 1970
        // differs from now and would have saved first otherwise.
        if (Sensor_Service.workout.timestamp == 0) {
            Sensor_Service.workout.timestamp = currentTime;
            Sensor_Service.saveState();
        }
    }
}
