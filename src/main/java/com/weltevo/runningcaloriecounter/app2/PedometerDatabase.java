/*
 * Stores one row per finished run in a local SQLite table and reads it back for history screens:
 * raw runs for one day, per-day totals for a week or month, and pages of daily totals with the
 * newest day first. Each public query or insert opens the database lazily through openDatabase
 * while isOpen is false, and closeDatabase ends that session. listDates produces the period keys
 * (year-month-day, year-week or year-month) that queryPeriodRows expects as selectedDate, so both
 * must be called with the same keyPeriod. queryHistoryPage keeps its page position in instance
 * fields between calls.
 */
package com.weltevo.runningcaloriecounter.app2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.weltevo.runningcaloriecounter.R;
import com.weltevo.runningcaloriecounter.common.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;

public class PedometerDatabase {
    private SQLiteDatabase database;
    private DatabaseHelper helper;
    private String createSql;
    private String databaseName;
    private String errorMessage;
    /**
     * Set only by openDatabase and closeDatabase; each query and insertRecord opens first when it
     * is false, and treats a value still false after that as failure.
     */
    public boolean isOpen;

    private Context context;

    private String tableName;
    private String dateColumn;
    private String distanceColumn;
    private String caloriesColumn;
    private String durationColumn;
    private String paceColumn;

    private String speedColumn;

    /**
     * pageIndex counts pages already returned by queryHistoryPage, hasNextPage is 1 when the last
     * page call found more day groups beyond it and 0 otherwise, and pageSize is the number of day
     * groups per page.
     */
    private int pageIndex;
    public int hasNextPage;
    private int pageSize;

    public PedometerDatabase(Context context) {
        databaseName = "db_pedometer";
        tableName = "tb_pedometer";
        isOpen = false;
        dateColumn = "date_";
        distanceColumn="distance_";
        caloriesColumn = "calories_";
        durationColumn = "duration_";
        paceColumn = "pace_km";

        speedColumn = "speed_km";
        pageIndex = 0;
        hasNextPage = 0;
        pageSize = 20;
        this.context = context;
        // The message is resolved once here so listDates can show it without reading resources
        // again.
        this.errorMessage = context.getString(R.string.db_error);
        // The date is stored as text, so the strftime calls below only work on values in a format
        // SQLite's date functions accept; _id is the only key, so several runs may share one date.
        this.createSql = "CREATE TABLE " + tableName + "(_id integer primary key autoincrement not null, " + dateColumn + " text not null, " + distanceColumn + " real not null," + caloriesColumn + " real not null, " + durationColumn + " int not null, " + paceColumn + " real not null, " + speedColumn + " real not null )";
        this.helper = new DatabaseHelper(this.context, this.databaseName, this.tableName, this.createSql);
    }

    /**
     * Exceptions from building or showing the toast are swallowed, so reporting an error never
     * throws into the caller.
     */
    private void showToast(String message){
        try {
            Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
        }catch (Exception _e){

        }
    }

    /**
     * Returns the period keys that have data plus the current period, for keyPeriod "week",
     * "month", or "day" and any other value. Nulls and keys containing 1970 are dropped, and a key
     * already in the list is skipped, which also removes the repeats from the week query, the only
     * one without DISTINCT. On any exception the keys gathered so far are returned.
     */
    public ArrayList<String> listDates(String keyPeriod) {
        String sql;
        String currentPeriodSql;
        if (!this.isOpen) {
            openDatabase();
        }
        ArrayList<String> resultList = new ArrayList();
        try {
            if (this.isOpen) {
                String dateStr;
                Cursor cursor;
                sql = "SELECT DISTINCT strftime('%Y-%m-%d'," + this.dateColumn + ") AS d_ FROM " + this.tableName;
                currentPeriodSql = "SELECT strftime('%Y-%m-%d','now') AS d_";
                if (keyPeriod.equals("week")) {
                    // 'weekday 0' moves a date forward to the next Sunday (a Sunday stays put) and
                    // '-6 days' goes back to that week's Monday, so %W, which numbers weeks from
                    // Monday, labels the whole Monday-to-Sunday week by its Monday; a Wednesday
                    // and the Sunday after it give the same key.
                    sql = "SELECT strftime('%Y-%W'," + this.dateColumn + ",'weekday 0','-6 days') AS d_ FROM " + this.tableName;
                    currentPeriodSql = "SELECT strftime('%Y-%W','now','weekday 0','-6 days') AS d_";
                } else if (keyPeriod.equals("month")) {
                    sql = "SELECT DISTINCT strftime('%Y-%m'," + this.dateColumn + ") AS d_ FROM " + this.tableName;
                    currentPeriodSql = "SELECT strftime('%Y-%m','now') AS d_";
                }
                cursor = this.database.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    do {
                        dateStr = cursor.getString(cursor.getColumnIndex("d_"));
                        // A null key comes from a date SQLite could not parse.
                        if (!(dateStr == null || dateStr.indexOf("1970") != -1 || resultList.contains(dateStr))) {
                            resultList.add(dateStr);
                        }
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }

                // The current period is appended so the list offers it even before any run is
                // stored; SQLite's 'now' is UTC, so near midnight it can differ from the device's
                // local day.
                cursor = this.database.rawQuery(currentPeriodSql, null);
                if (cursor.moveToFirst()) {
                    dateStr = cursor.getString(cursor.getColumnIndex("d_"));
                    if (!(dateStr == null || dateStr.indexOf("1970") != -1 || resultList.contains(dateStr))) {
                        resultList.add(dateStr);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                // Reversing puts the last-added key first, so an appended current period heads the
                // list; the rows query has no ORDER BY, so the other keys come in the reverse of
                // the order SQLite returned them.
                Collections.reverse(resultList);
            } else {
                showToast(this.errorMessage);
            }
        } catch (Exception _e) {
        }
        return resultList;
    }

    /**
     * Returns one String[7] per row, {timeValue, date, distance, calories, duration, pace, speed},
     * for the period named by selectedDate in the key format listDates gives for the same
     * keyPeriod. "day" returns each stored run as is; "week" and "month" group runs per calendar
     * day, summing distance, calories and duration and averaging pace and speed. Any exception
     * empties the list, so callers get all rows or none.
     */
    public ArrayList queryPeriodRows(String keyPeriod, String selectedDate) {
        String sql;
        if (!this.isOpen) {
            openDatabase();
        }
        ArrayList resultList = new ArrayList();
        Cursor cursor = null;
        try {
            if (this.isOpen) {
                // Only the year-month-day part is compared, so a stored date that carries a time
                // still matches its day.
                sql = "SELECT * FROM " + this.tableName + " WHERE strftime('%Y-%m-%d', " + this.dateColumn + ") = ?";
                if (keyPeriod.equals("week")) {
                    // day_num is %w, 0 for Sunday up to 6 for Saturday, and the filter uses the
                    // same Monday-anchored week key as listDates.
                    sql = "SELECT strftime('%w', " + this.dateColumn + ") AS day_num, strftime('%Y-%m-%d', " + this.dateColumn + ") AS " + this.dateColumn + ", SUM(" + this.distanceColumn + ") AS " + this.distanceColumn + ", SUM(" + this.caloriesColumn + ") AS " + this.caloriesColumn + ", SUM(" + this.durationColumn + ") AS " + this.durationColumn + ", AVG(" + this.paceColumn + ") AS " + this.paceColumn + ", AVG(" + this.speedColumn + ") AS " + this.speedColumn + ", + strftime('%Y-%m-%d', " + this.dateColumn + ") AS d_ FROM " + this.tableName + " WHERE strftime('%Y-%W', " + this.dateColumn + ",'weekday 0','-6 days') = ? GROUP BY d_";
                } else if (keyPeriod.equals("month")) {
                    // %d gives a zero-padded day of the month, 01 to 31.
                    sql = "SELECT strftime('%d', " + this.dateColumn + ") AS day_num, strftime('%Y-%m-%d', " + this.dateColumn + ") AS " + this.dateColumn + ", SUM(" + this.distanceColumn + ") AS " + this.distanceColumn + ", SUM(" + this.caloriesColumn + ") AS " + this.caloriesColumn + ", SUM(" + this.durationColumn + ") AS " + this.durationColumn + ", AVG(" + this.paceColumn + ") AS " + this.paceColumn + ", AVG(" + this.speedColumn + ") AS " + this.speedColumn + ", + strftime('%Y-%m-%d', " + this.dateColumn + ") AS d_ FROM " + this.tableName + " WHERE strftime('%Y-%m', " + this.dateColumn + ") = ? GROUP BY d_";
                }
                String timeValue;
                cursor = this.database.rawQuery(sql, new String[]{selectedDate});
                if (cursor.moveToFirst()) {
                    do {
                        String dateValue = cursor.getString(cursor.getColumnIndex(this.dateColumn));
                        String distanceValue = cursor.getString(cursor.getColumnIndex(this.distanceColumn));
                        String caloriesValue = cursor.getString(cursor.getColumnIndex(this.caloriesColumn));
                        String durationValue = cursor.getString(cursor.getColumnIndex(this.durationColumn));
                        String paceValue = cursor.getString(cursor.getColumnIndex(this.paceColumn));
                        String speedValue = cursor.getString(cursor.getColumnIndex(this.speedColumn));
                        timeValue = "";
                        if (keyPeriod.equals("day")) {
                            // For a stored date of year-month-day, a space and then hours,
                            // characters 11 and 12 are the two-digit hour; a date shorter than 13
                            // characters throws here, and the catch then empties the whole result.
                            timeValue = dateValue.substring(11, 13);
                        } else if (keyPeriod.equals("week")) {
                            timeValue = cursor.getString(cursor.getColumnIndex("day_num"));
                            // Sunday is moved from 0 to 7 so a week reads 1 for Monday through 7
                            // for Sunday.
                            if (timeValue.equals("0")) {
                                timeValue = "7";
                            }
                        } else if (keyPeriod.equals("month")) {
                            timeValue = cursor.getString(cursor.getColumnIndex("day_num"));
                        }
                        resultList.add(new String[]{timeValue, dateValue, distanceValue, caloriesValue, durationValue, paceValue, speedValue});
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            resultList.clear();
        } finally {
            // Closing in finally releases the cursor on both the normal and the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * Only closes when isOpen is true; an SQLException from close leaves isOpen true.
     */
    public void closeDatabase() {
        if (this.database != null && this.isOpen) {
            try {
                this.database.close();
                this.isOpen = false;
            } catch (SQLException e) {
            }
        }
    }


    /**
     * Writes one run and derives pace and speed from distance and duration; with distance in
     * metres and duration in seconds, 5000 and 1500 give pace 1500 / 5 = 300 seconds per km and
     * speed 5000 / 1500 * 3.6 = 12 km/h. Returns false when the database cannot be opened, the
     * insert gives no row id, or an SQLException occurs.
     */
    public boolean insertRecord(String moment, float distance,  float calories, int duration) {
        try {
            if (!this.isOpen) {
                openDatabase();
            }
            if (this.isOpen) {
                ContentValues cValues = new ContentValues();
                cValues.put(this.dateColumn, moment);
                cValues.put(this.distanceColumn, distance);
                cValues.put(this.caloriesColumn, calories);
                cValues.put(this.durationColumn, duration);
                cValues.put(this.paceColumn, ((float) duration) / (distance / 1000.0f));
                cValues.put(this.speedColumn, (distance / ((float) duration)) * 3.6f);

                // A run with zero distance is reported as success but not written, so the pace
                // computed above, a division by zero and therefore not finite, never reaches the
                // table.
                if(distance == 0.0f)
                    return true;
                else {
                    // SQLiteDatabase.insert returns -1 on failure, and any id of 0 or below is
                    // treated as failure.
                    if (this.database.insert(this.tableName, null, cValues) <= 0)
                        return false;
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Prefers a writable connection and falls back to a readable one if that throws SQLException;
     * when both fail, isOpen becomes false and the database field keeps its previous reference.
     */
    public void openDatabase() {
        try {
            this.database = this.helper.getWritableDatabase();
            this.isOpen = true;
        } catch (SQLException ex) {
            try {
                this.database = this.helper.getReadableDatabase();
                this.isOpen = true;
            } catch (SQLException e) {
                this.isOpen = false;
            }
        }
    }

    /**
     * Returns the next page of daily totals, newest day first, as String[4] {dayNum with Sunday as
     * 7, date, summed distance, summed calories}. Each non-empty page advances pageIndex and
     * nothing in this class resets it. With 45 days and pageSize 20, offsets 0 and 20 set
     * hasNextPage to 1, offset 40 returns 5 days and leaves it 0, and a fourth call at offset 60
     * returns an empty list.
     */
    public ArrayList queryHistoryPage() {
        String sql;
        String pageSql;
        if (!this.isOpen) {
            openDatabase();
        }
        ArrayList resultList = new ArrayList();
        try {
            if (this.isOpen) {
                int offset = this.pageSize * this.pageIndex;
                // This query only counts day groups, and its rows are never read.
                sql = "SELECT " + this.dateColumn + " FROM " + this.tableName + " GROUP BY strftime('%Y-%m-%d'," + this.dateColumn + ")";
                Cursor cursor = this.database.rawQuery(sql, null);
                int totalRows = cursor.getCount();
                // Cleared before the page is read so an empty or failed page reports no next page.
                this.hasNextPage = 0;
                if (cursor != null) {
                    cursor.close();
                }
                // Each day's date is reformatted to year-month-day and sorted descending, and
                // LIMIT offset, count is SQLite's skip-then-take form.
                pageSql = "SELECT *, strftime('%Y-%m-%d', " + this.dateColumn + ") AS " + this.dateColumn + ", strftime('%w', " + this.dateColumn + ") AS day_num, SUM(" + this.distanceColumn + ") AS " + this.distanceColumn + ", SUM(" + this.caloriesColumn + ") AS " + this.caloriesColumn + " FROM " + this.tableName + " GROUP BY strftime('%Y-%m-%d'," + this.dateColumn + ") ORDER BY " + this.dateColumn + " DESC LIMIT " + offset + ", " + this.pageSize;
                Cursor pageCursor = this.database.rawQuery(pageSql, null);

                if (pageCursor.moveToFirst()) {
                    String dateValue, distanceValue, caloriesValue, dayNum;
                    do {
                        dateValue = pageCursor.getString(pageCursor.getColumnIndex(this.dateColumn));
                        distanceValue = pageCursor.getString(pageCursor.getColumnIndex(this.distanceColumn));
                        caloriesValue = pageCursor.getString(pageCursor.getColumnIndex(this.caloriesColumn));
                        dayNum = pageCursor.getString(pageCursor.getColumnIndex("day_num"));

                        if (dayNum.equals("0")) {
                            dayNum = "7";
                        }
                        resultList.add(new String[]{dayNum, dateValue,distanceValue, caloriesValue});
                    } while (pageCursor.moveToNext());
                }
                // The index advances only when rows came back, so calling again after the last
                // page does not move it further.
                if (resultList.size() > 0) {
                    this.pageIndex++;
                    if (offset + this.pageSize < totalRows) {
                        this.hasNextPage = 1;
                    }
                }
                if (pageCursor != null) {
                    pageCursor.close();
                }
            }
        } catch (Exception e) {
        }
        return resultList;
    }
}
