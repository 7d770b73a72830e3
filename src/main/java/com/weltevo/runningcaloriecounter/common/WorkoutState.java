/*
 * Holds the workout counters and settings as public fields and mirrors them to a private
 * SharedPreferences file, one key per field. The constructor loads saved values, and each field
 * keeps its initial value when its key is missing; saveState writes every field back in one
 * synchronous commit. Count fields belong to the current workout, while Total and Score fields
 * receive the same additions and survive a workout reset.
 */
package com.weltevo.runningcaloriecounter.common;

import android.content.Context;
import android.content.SharedPreferences;

public class WorkoutState {
    private SharedPreferences.Editor editor;
    private String prefsName = "data_state_service";
    private SharedPreferences preferences;
    /**
     * Kept as a string; Sensor_Service parses it with Float.parseFloat.
     */
    public String weight = "80";
    public float distanceCount = 0.0F;
    public float caloriesCount = 0.0F;
    public int durationCount = 0;
    public float distanceTotal = 0.0F;
    public float caloriesTotal = 0.0F;
    public int durationTotal = 0;
    public float distanceScore = 0.0F;
    public float caloriesScore = 0.0F;
    public int historyActive = 1;
    public int historyDateActive = 1;
    public long startDate = 0;
    public float maxSpeed = 0.0F;
    public boolean firstLaunch = true;
    public int autopause = 1;
    /**
     * Hours before the service's tick stops a workout, applied while autopause is not -1.
     */
    public int autopauseTime = 3;
    /**
     * Saved under WORK; true makes a recreated service restart tracking.
     */
    public boolean working = false;

    public WorkoutState(Context context) {
        try {
            // If this throws, the error is swallowed, the initial values remain and later saves
            // fail silently.
            this.preferences = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
            this.editor = this.preferences.edit();
            loadState();
        } catch (Exception unused) {
        }
    }

    /**
     * Each getter passes the field's current value as its default, so a missing key keeps what the
     * field holds, while a saved key overwrites unsaved in-memory changes.
     */
    public void loadState() {
        this.weight = this.preferences.getString("WEIGHT", this.weight);
        this.distanceCount = this.preferences.getFloat("DISTANCE_COUNT", this.distanceCount);
        this.caloriesCount = this.preferences.getFloat("CALORIES_COUNT", this.caloriesCount);
        this.durationCount = this.preferences.getInt("DURATION_COUNT", this.durationCount);
        this.distanceTotal = this.preferences.getFloat("DISTANCE_TOTAL", this.distanceTotal);
        this.caloriesTotal = this.preferences.getFloat("CALORIES_TOTAL", this.caloriesTotal);
        this.durationTotal = this.preferences.getInt("DURATION_TOTAL", this.durationTotal);
        this.distanceScore = this.preferences.getFloat("DISTANCE_SCORE", this.distanceScore);
        this.caloriesScore = this.preferences.getFloat("CALORIES_SCORE", this.caloriesScore);
        this.historyActive = this.preferences.getInt("HISTORY_ACTIVE", this.historyActive);
        this.historyDateActive = this.preferences.getInt("HISTORY_DATE_ACTIVE", this.historyDateActive);
        this.startDate = this.preferences.getLong("START_DATE", this.startDate);
        this.maxSpeed = this.preferences.getFloat("MAX_SPEED", this.maxSpeed);
        this.firstLaunch = this.preferences.getBoolean("FIRST", this.firstLaunch);
        this.autopause = this.preferences.getInt("AUTOPAUSE", this.autopause);
        this.autopauseTime = this.preferences.getInt("AUTOPAUSE_TIME", this.autopauseTime);
        this.working = this.preferences.getBoolean("WORK", this.working);
    }

    /**
     * Every key is written on each save; commit runs synchronously on the calling thread, and its
     * result and any exception are ignored, so a failed save leaves the values only in memory.
     */
    public void saveState() {
        try {
            this.editor.putString("WEIGHT", this.weight);
            this.editor.putFloat("DISTANCE_COUNT", this.distanceCount);
            this.editor.putFloat("CALORIES_COUNT", this.caloriesCount);
            this.editor.putInt("DURATION_COUNT", this.durationCount);
            this.editor.putFloat("DISTANCE_TOTAL", this.distanceTotal);
            this.editor.putFloat("CALORIES_TOTAL", this.caloriesTotal);
            this.editor.putInt("DURATION_TOTAL", this.durationTotal);
            this.editor.putFloat("DISTANCE_SCORE", this.distanceScore);
            this.editor.putFloat("CALORIES_SCORE", this.caloriesScore);
            this.editor.putInt("HISTORY_ACTIVE", this.historyActive);
            this.editor.putInt("HISTORY_DATE_ACTIVE", this.historyDateActive);
            this.editor.putLong("START_DATE", this.startDate);
            this.editor.putFloat("MAX_SPEED", this.maxSpeed);
            this.editor.putBoolean("FIRST", this.firstLaunch);
            this.editor.putInt("AUTOPAUSE", this.autopause);
            this.editor.putInt("AUTOPAUSE_TIME", this.autopauseTime);
            this.editor.putBoolean("WORK", this.working);
            this.editor.commit();
        } catch (Exception unused) {
        }
    }
}
