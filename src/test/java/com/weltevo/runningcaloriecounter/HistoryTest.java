/*
 * Checks what becomes of a workout once time moves on. Its totals leave the service and come back
 * from storage through the page's js_chart calls by day, week and month. Stored days come back
 * through js_table in pages, newest first.
 */
package com.weltevo.runningcaloriecounter;

import static org.junit.Assert.*;

import com.weltevo.runningcaloriecounter.app2.Sensor_Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** Sends the page calls; each js_chart comes back as key, index, count, then its first row. */
    private List<String[]> charts(Phone phone, String... calls) {
        PageRecorder.calls.clear();
        for (String call : calls) {
            String[] parts = call.split(" ");
            if (parts.length == 2) {
                phone.call2(parts[0], Integer.parseInt(parts[1]));
            } else {
                phone.call(call, 0);
            }
        }
        List<String[]> charts = new ArrayList<>();
        for (String sent : PageRecorder.calls) {
            if (sent.startsWith("js_chart(")) {
                // Strips the 9 characters of "js_chart(" and the closing bracket, then drops the
                // quotes. It splits at most four ways so the rows stay whole in the fourth part,
                // and only the first row up to "?#" is kept. With no rows, "key,index,count,"
                // splits into three fields, since split drops trailing empties.
                String[] parts = sent.substring(9, sent.length() - 1).replace("'", "").split(",", 4);
                charts.add((parts[0] + "," + parts[1] + "," + parts[2] + "," + parts[3].split("\\?#")[0]).split(","));
            }
        }
        return charts;
    }

    @Test
    public void anHourLaterTheTotalsAreStoredAndShownByDayWeekAndMonth() {
        Calendar sunday = Calendar.getInstance();
        sunday.clear();
        sunday.set(2025, Calendar.MARCH, 9, 10, 0);
        // A fixed Sunday at 10:00 makes the day, week and month keys below known in advance.
        Phone phone = new Phone(sunday.getTimeInMillis());
        phone.startWorkout();
        phone.run(11);
        float distance = Sensor_Service.state.distanceTotal;
        float calories = Sensor_Service.state.caloriesTotal;
        // An hour later the service's totals read zero, and the same sums appear in the stored
        // charts below.
        phone.waitSeconds(3600);
        assertEquals(0, Sensor_Service.state.distanceTotal, 0);
        assertEquals(0, Sensor_Service.state.caloriesTotal, 0);

        List<String[]> days = charts(phone, "hda 1", "hr", "hp", "hp", "hn", "hn");
        // Three of the six calls send a chart: one without rows, the workout's day, then one with
        // index 0.
        assertEquals(3, days.size());
        assertEquals(3, days.get(0).length);
        String[] day = days.get(1);
        // The first row field places the workout in its period: hour 10 of the day here, weekday 7
        // of a Monday-first week, and day 09 of the month.
        assertArrayEquals(new String[] { "2025-03-09", "1", "2", "10", "2025-03-09 10:00" }, Arrays.copyOf(day, 5));
        assertEquals(distance, Float.parseFloat(day[5]), 0.001f);
        assertEquals(calories, Float.parseFloat(day[6]), 0.001f);
        assertEquals("0", days.get(2)[1]);

        String[] week = charts(phone, "hda 2", "hr", "hp").get(1);
        assertArrayEquals(new String[] { "03_03_2025-09_03_2025", "1", "2", "7", "2025-03-09" }, Arrays.copyOf(week, 5));
        assertEquals(distance, Float.parseFloat(week[5]), 0.001f);

        String[] month = charts(phone, "hda 3", "hr", "hp").get(1);
        assertArrayEquals(new String[] { "2025-03", "1", "2", "09", "2025-03-09" }, Arrays.copyOf(month, 5));
    }

    @Test
    public void theTableListsPastDaysNewestFirstTwentyAtATime() {
        Phone phone = new Phone();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        Calendar day = Calendar.getInstance();
        String today = format.format(day.getTime()).substring(0, 10);
        day.add(Calendar.DAY_OF_MONTH, -22);
        // The loop stores 23 days, from 22 days ago through today, and leaves the calendar one day
        // past today, so going back two lands on yesterday.
        for (int i = 0; i <= 22; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            phone.activity.database.insertRecord(format.format(day.getTime()), 1000f, 50f, 600);
        }
        day.add(Calendar.DAY_OF_MONTH, -2);
        String yesterday = format.format(day.getTime()).substring(0, 10);

        phone.call("htb", 0);
        String first = PageRecorder.last("js_table");
        // Today is left out, so the first row is yesterday. The leading argument reads 1 on the
        // first page and 0 on the second.
        assertTrue(first.matches("js_table\\(1,'\\d," + yesterday + ",1000,50\\?#.*"));
        assertEquals(19, first.split("\\?#").length - 1);
        assertFalse(first.contains(today));

        phone.call("htb", 0);
        String second = PageRecorder.last("js_table");
        assertTrue(second.startsWith("js_table(0,'"));
        assertEquals(3, second.split("\\?#").length - 1);
    }
}
