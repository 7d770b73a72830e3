/*
 * Receives string-coded actions from the page's JavaScript and routes them to MainActivity's
 * helpers and Sensor_Service. call carries only an action, since its int is never read; call2
 * carries an int setting or dialog flag, and call3 a String setting. Settings changed here update
 * the preferences fields and, for autopause and weight, the service at once, but they reach
 * storage only through "sv" or onPause. The dialogOpen and menuOpen flags set here are the ones
 * onBackPressed reads.
 */
package com.weltevo.runningcaloriecounter.common;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.weltevo.runningcaloriecounter.MainActivity;
import com.weltevo.runningcaloriecounter.app2.Sensor_Service;

/**
 * JavaScript interface for the WebView. Methods run on a WebView thread, so call and call2's rating
 * hop to the UI thread, while the rest of call2 and call3 run directly.
 */
public class JsBridge {

	private MainActivity activity;
	
    public JsBridge(Context context) {
    	
        // The cast means the bridge must be built with a MainActivity; any other Context throws
        // ClassCastException.
        activity = (MainActivity)context;
    }

    @JavascriptInterface
    public void call(String _action, int _value) {

    	activity.runOnUiThread(new Runnable() {
    		
            public void run() {
                    	
            	// An action with no matching case does nothing.
            	switch (_action) {   
            	
            		case "i": {
                		if (activity.workoutScreen != null) {
                			activity.workoutScreen.initialize();
                		}
                		break;
                	}
                	
            		case "ra": {
                		if (activity.rateDialog != null) {
                			activity.rateDialog.openMarket();
                		}
                		break;
                	}
            		
            		case "pp": {
                		if (activity.rateDialog != null) {
                			activity.rateDialog.openPrivacyPolicy();
                		}
                		break;
                	}
            		
            		case "a": {
            			if (activity.adManager != null) {
            				// The result of tryShowInterstitial is dropped, so the page is not
            				// told whether an ad appeared.
            				activity.adManager.tryShowInterstitial();
            			}
            			break;
            		}	
            		
            		case "drc": {
            			activity.finishApp();
            			break;
            		}
            		
                	// Start training
                	case "pl": {
                		if (activity.workoutScreen != null) {
                			activity.workoutScreen.startSession();
                		}
                		break;
                	}

                	// Stop training
                	case "ps": {
                		if (activity.workoutScreen != null) {
                			activity.workoutScreen.stopSession();
                		}
                		break;
                	} 

                	// Reset training
                	case "rs": {
                		if (activity.workoutScreen != null) {
                			activity.workoutScreen.resetWorkout();
                		}
                		break;
                	}

                	case "hr": {
                		if (activity.workoutScreen != null) {
                			activity.workoutScreen.reloadPeriods();
                		}
                		break;
                	}
     
                	case "hp": {
                		if (activity.workoutScreen != null) {
                			activity.workoutScreen.showNextPeriod();
                		}
                		break;
                	}
                	    
                	case "hn": {
                		if (activity.workoutScreen != null) {
                			activity.workoutScreen.showPreviousPeriod();
                		}
                		break;
                	}
                	             	
                	case "htb": {
                		if (activity.workoutScreen != null) {
                    		activity.workoutScreen.renderTable();
                    	}
                		break;
                	}
                	
                	// Score update
                	case "sc": {
                		if (activity.workoutScreen != null) {
                			activity.workoutScreen.updateScore();
                		}
                		break;
                	}         
                	
                	case "rf": {
                		if (activity.workoutScreen != null) {
                			activity.workoutScreen.updateDisplay();
                		}
                		break;
                	}   
                	
                	// Lock screen
                	case "l": {
                		if (activity.rateDialog != null) {
                			activity.rateDialog.showLockScreen();
                		}
                		break;
                	}
                	
                	case "sv": {
                		if (activity.preferences != null) {
                			// Persists everything the page changed through call2 and call3, then
                			// has the running service reread settings, so it relies on
                			// Sensor_Service.instance being set.
                			activity.preferences.savePreferences();
                			Sensor_Service.instance.updateSettings();
                		}
                		break;
                	}
            	}
            }
        });
	}
    
	@JavascriptInterface
	public void call2(String _action, int _value) { 
			
		switch (_action) { 
		
			// Auto pause activation
	    	case "sap": activity.preferences.autoPause = _value;
	    		// Sent to the service at once so counting follows the change before it is saved.
	    		Sensor_Service.setAutopause(_value);
	    	break;  
			
	    	// Auto pause time
	    	case "saph": 
	    		activity.preferences.autoPauseTime = _value;
	    		Sensor_Service.setAutopauseTime(activity.preferences.autoPauseTime);
	    	break;  
			
	    	// The history flags stay in memory only until the next save.
	    	case "hda": activity.preferences.historyDateActive = _value; break;
			
			case "ha": activity.preferences.historyActive = _value; break;			
			// The page reports its own dialog and menu state so the back key matches what is on
			// screen. For example, after "mo" the back key calls closeDialogs, which runs js_close
			// on the page.
			case "dc": activity.rateDialog.dialogOpen = false; break;
			case "do": activity.rateDialog.dialogOpen = true; break;
			case "mo": activity.rateDialog.menuOpen = true; break;
			case "mc": activity.rateDialog.menuOpen = false; break;
			
			case "ra": 
				// _value is the star count; 4 or more opens the store inside rate.
				RateDialog rd = activity.rateDialog;
				// rate changes views and the page, so it hops to the UI thread like call.
				if (rd != null) { activity.runOnUiThread(new Runnable() { public void run() { rd.rate(_value); } }); }
				break;
		}
	
	}
		
    @JavascriptInterface
    public void call3(String _action, String _value) {
    	
    	switch (_action) {
    	
    	    case "sw": 
    	    	activity.preferences.weight = _value; 
    	    	// The weight string goes to the service as it arrived, with no parsing here.
    	    	Sensor_Service.setWeight(_value);
    	    break;
    	    // Goal and the km and kg flags stay strings in memory until saved.
    	    case "sg": activity.preferences.goal = _value; break;
    	    case "skm": activity.preferences.activeKm = _value; break;
    	    case "skg": activity.preferences.activeKg = _value; break;
    		case "lo": 
    			LocaleHandler lh = activity.localeHandler;
    			if (lh != null) {
    				lh.applyLocale(_value);
    				throw null;
    			}
    			break;
    	}
    }
    
}
