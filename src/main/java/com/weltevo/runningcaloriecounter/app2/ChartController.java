/*
 * Turns database rows into JavaScript calls on the activity's WebView, for a chart of one day,
 * week or month at a time and for a history table. reloadPeriods picks the period kind from the
 * preferences, loads the list of period keys and draws the key at index 0; showPreviousPeriod and
 * showNextPeriod move that index through the list and redraw. Rows are joined into one string,
 * with commas between fields and "?#" after each row, and passed to js_chart or js_table along
 * with paging values. The two name helpers return quoted, underscore-joined short names from the
 * default locale.
 */
package com.weltevo.runningcaloriecounter.app2;

import android.text.TextUtils;

import com.weltevo.runningcaloriecounter.MainActivity;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ChartController {
    /**
     * One of "day", "week" or "month"; passed to listDates and queryPeriodRows, and "week" also
     * makes renderChart turn the key into a date range.
     */
    private String period = "day";
    /**
     * Position in periodKeys of the period on screen; renderChart draws only while it is between 0
     * and size - 1.
     */
    private int index = 0;

    /**
     * Each row is read as seven fields, indexes 0 to 6.
     */
    private ArrayList<String[]> chartRows = new ArrayList<String[]>();
    private ArrayList<String> periodKeys = new ArrayList<String>();
    /**
     * Each row is read as four fields; field 1 is compared with today's "yyyy-MM-dd" key.
     */
    private ArrayList<String[]> tableRows = new ArrayList<String[]>();

    private MainActivity activity;

    public ChartController(MainActivity context) {
        activity = context;
    }

    /**
     * Takes a "yyyy?ww" key with the week number from index 5, e.g. "2024-05", and returns Monday
     * to Sunday as "dd_MM_yyyy-dd_MM_yyyy"; keys of 5 chars or fewer yield "". Weeks are numbered
     * as SQLite's %W: week 1 begins on the year's first Monday.
     */
    private String weekToDateRange(String weekPeriod) {
        if (weekPeriod.length() > 5) {
            Calendar cal = Calendar.getInstance();
            // Clearing all fields makes the result depend only on the year, week and weekday set
            // below, not on the current time.
            cal.clear();
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            // With Monday first and seven minimal days, week 1 is the first full Monday-to-Sunday
            // week of the year. Example: "2024-05" gives Monday 29 Jan 2024, and the return value
            // is "29_01_2024-04_02_2024".
            cal.setMinimalDaysInFirstWeek(7);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            cal.set(Calendar.YEAR, Integer.parseInt(weekPeriod.substring(0, 4)));
            // parseInt throws NumberFormatException if the key is not digits at these places.
            cal.set(Calendar.WEEK_OF_YEAR, Integer.parseInt(weekPeriod.substring(5, weekPeriod.length())));

            SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd_MM", Locale.ENGLISH);
            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);

            String startDayMonth = dayMonthFormat.format(cal.getTime());
            // The year is read separately for the start and the end, so a week crossing New Year
            // shows two different years.
            String startYear = yearFormat.format(cal.getTime());
            // Adding days rolls over the month and the year as needed, reaching the Sunday of the
            // same week.
            cal.add(Calendar.DAY_OF_WEEK, 6);
            String endDayMonth = dayMonthFormat.format(cal.getTime());
            String endYear = yearFormat.format(cal.getTime());

            return startDayMonth + "_" + startYear + "-" + endDayMonth + "_" + endYear;
        } else {
            return "";
        }
    }

    /**
     * Today in the device's default time zone as "yyyy-MM-dd", which renderTable uses to leave out
     * today's row.
     */
    private String currentDateKey() {
        Long current = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return dateFormat.format(current);
    }

    public void reloadPeriods() {
        period = "day";

        // historyDateActive 2 is week, 3 is month, any other value falls back to day.
        if (activity.preferences.historyDateActive == 2) {
            period = "week";
        } else if (activity.preferences.historyDateActive == 3) {
            period = "month";
        }

        // Index 0 is the first key returned by listDates.
        index = 0;
        periodKeys = activity.database.listDates(period);
        renderChart();
    }

    public String getShortMonthNames() {
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] months = symbols.getShortMonths();

        ArrayList<String> monthNames = new ArrayList<String>();

        for (int i = 0; i < months.length; ++i) {
            if (!months[i].trim().isEmpty()) {
                monthNames.add(months[i]);
            }
        }

        return "'" + TextUtils.join("_", monthNames) + "'";
    }

    public void showPreviousPeriod() {
        if (index > 0) {
            --index;
            renderChart();
        }
    }

    public void showNextPeriod() {
        if (index < periodKeys.size() - 1) {
            ++index;
            renderChart();
        }
    }

    public void renderChart() {
        if (chartRows.size() > 0) {
            chartRows.clear();
        }

        // Nothing is sent to the WebView when there are no period keys, so the chart keeps its
        // previous content.
        if (periodKeys.size() != 0 && index <= periodKeys.size() - 1) {
            chartRows = activity.database.queryPeriodRows(period, periodKeys.get(index));

            String periodKey = periodKeys.get(index);

            if (period.equals("week")) {
                periodKey = weekToDateRange(periodKey);
            }

            String data = "";
            if (!chartRows.isEmpty()) {
                for (int i = 0; i < chartRows.size(); ++i) {
                    // Example: one row of a,b,c,d,e,f,g becomes "a,b,c,d,e,f,g?#"; with no rows
                    // the data argument is an empty string.
                    data += chartRows.get(i)[0] +
                            "," + chartRows.get(i)[1] +
                            "," + chartRows.get(i)[2] +
                            "," + chartRows.get(i)[3] +
                            "," + chartRows.get(i)[4] +
                            "," + chartRows.get(i)[5] +
                            "," + chartRows.get(i)[6] + "?#";
                }
            }

            // Arguments: the period label (a date range for weeks), the index, the number of
            // periods, and the row data.
            activity.webView.loadUrl("javascript:js_chart('" + periodKey + "'," + index + "," + periodKeys.size() + ",'" + data + "')");
        }
    }

    public void renderTable() {
        if (tableRows.size() > 0) {
            tableRows.clear();
        }

        tableRows = activity.database.queryHistoryPage();

        String data = "";
        String currentDate = currentDateKey();
        if (!tableRows.isEmpty()) {
            for (int i = 0; i < tableRows.size(); ++i) {
                // Rows whose field 1 equals today's date are left out of the table.
                if (!currentDate.equals(tableRows.get(i)[1])) {
                    data += tableRows.get(i)[0] +
                            "," + tableRows.get(i)[1] +
                            "," + tableRows.get(i)[2] +
                            "," + tableRows.get(i)[3] + "?#";
                }
            }
        }

        // hasNextPage is passed unquoted as the first argument.
        activity.webView.loadUrl("javascript:js_table(" + activity.database.hasNextPage + ",'" + data + "')");
    }

    public String getWeekdayNamesMondayFirst() {
        DateFormatSymbols symbols = new DateFormatSymbols();
        // The returned array has a blank entry at index 0, and its days are indexed from Sunday at
        // 1, so after dropping blanks the list starts with Sunday.
        String[] weekdays = symbols.getShortWeekdays();

        ArrayList<String> weekdayNames = new ArrayList<String>();
        ArrayList<String> mondayFirst = new ArrayList<String>();

        for (int i = 0; i < weekdays.length; ++i) {
            if (!weekdays[i].trim().isEmpty()) {
                weekdayNames.add(weekdays[i]);
            }
        }

        for (int i = 0; i < weekdayNames.size(); ++i) {
            if (i > 0) {
                mondayFirst.add(weekdayNames.get(i));
            }
        }

        // Sunday is moved to the end, giving Monday to Sunday; with an English locale the result
        // is 'Mon_Tue_Wed_Thu_Fri_Sat_Sun'.
        mondayFirst.add(weekdayNames.get(0));
        return "'" + TextUtils.join("_", mondayFirst) + "'";
    }
}
