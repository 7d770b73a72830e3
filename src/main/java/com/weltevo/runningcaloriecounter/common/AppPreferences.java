/*
 * Keeps the "data_state" SharedPreferences in public fields that other classes read and change
 * directly. The constructor loads stored values, and each field's initializer serves as the
 * default for a missing key. Changes stay in memory until savePreferences copies every field to
 * the editor and commits, so callers must save after changing values.
 */
package com.weltevo.runningcaloriecounter.common;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String prefsName = "data_state";
    
    public int launchCount = 0;
    public int rateRequest = 0;
    public int adCount = 0;
    
    public boolean rated = false;
    public int language = 0;
    public String anonymousId = "";
    public int activationState = 0;
    
    public String activeKm = "1";
    public String activeKg = "1";
    public String goal = "10000";
    public String sensitivity = "75";
    public String weight = "80";
    public String height = "180";
    
    public int historyActive = 1;
    public int historyDateActive = 1;
    public long startDate = 0;
    
    public int autoPause = 1;
    public int autoPauseTime = 3;
	
	public AppPreferences(Context _context) {
		
		// If this fails, the fields keep their defaults and preferences and editor stay null, so
		// savePreferences later fails inside its catch and stores nothing.
		try {  
            preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            editor = preferences.edit();
            loadPreferences();
        } 
		catch (Exception e) {}
    }

    /**
     * Each getter uses the field's current value as its default, so a key never saved keeps the
     * value in memory. Key names must match those in savePreferences; for example, launchCount is
     * stored under "APP".
     */
    public void loadPreferences() {
    	launchCount = preferences.getInt("APP", launchCount);
    	rateRequest = preferences.getInt("APP_RATE", rateRequest);
    	adCount = preferences.getInt("APP_A", adCount);
    	rated = preferences.getBoolean("RATED", rated);
    	language = preferences.getInt("LNG", language);
    	anonymousId = preferences.getString("ANO1", anonymousId);
    	
    	activeKm = preferences.getString("ACTIVE_km", activeKm);
        activeKg = preferences.getString("ACTIVE_kg", activeKg);
        goal = preferences.getString("GOAL", goal);
        sensitivity = preferences.getString("SENSITIVITY", sensitivity);
    	weight = preferences.getString("WEIGHT", weight);
    	height = preferences.getString("HEIGHT", height);
    	
    	historyActive = preferences.getInt("HISTORY_ACTIVE", historyActive);
        historyDateActive = preferences.getInt("HISTORY_DATE_ACTIVE", historyDateActive);
        startDate = preferences.getLong("START_DATE", startDate); 
        autoPause = preferences.getInt("AUTOPAUSE", autoPause);
        autoPauseTime = preferences.getInt("AUTOPAUSE_TIME", autoPauseTime);
    }
    
    /**
     * The one editor is reused and every field is written each time, so a call also stores values
     * changed by other callers since the last save.
     */
    public void savePreferences() {
    	
    	try {
    		editor.putInt("APP", launchCount);
        	editor.putInt("APP_RATE", rateRequest);
        	editor.putInt("APP_A", adCount);
        	editor.putBoolean("RATED", rated);
        	editor.putInt("LNG", language);
        	editor.putString("ANO1", anonymousId);
        	
        	editor.putString("ACTIVE_km", activeKm);
        	editor.putString("ACTIVE_kg", activeKg);
        	editor.putString("GOAL", goal);
        	editor.putString("SENSITIVITY", sensitivity);
        	editor.putString("WEIGHT", weight);
        	editor.putString("HEIGHT", height);
        	
        	editor.putInt("HISTORY_ACTIVE", historyActive);
        	editor.putInt("HISTORY_DATE_ACTIVE", historyDateActive);
        	editor.putLong("START_DATE", startDate);
        	editor.putInt("AUTOPAUSE", autoPause);
        	editor.putInt("AUTOPAUSE_TIME", autoPauseTime);
        	
    		// commit writes synchronously on the calling thread and returns only when done, so the
    		// caller's thread waits for the write.
    		editor.commit();
    	} catch (Exception e) { }
    }
    	
}
