/*
 * Hosts the app's page in a WebView, loaded from the bundled index.html with JavaScript on and a
 * JsBridge exposed to it as "Android", and builds the native helpers that the page drives.
 * onCreate loads preferences and counts the launch before initControllers runs, because the
 * helpers' constructors read preferences. The lifecycle methods pass pause, resume and destroy on
 * to those helpers, each guarded for null, and onPause writes preferences to storage.
 * onBackPressed lets pending ads, open dialogs, a running workout and the rating prompt each take
 * the back key before the activity closes.
 */
package com.weltevo.runningcaloriecounter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.weltevo.runningcaloriecounter.common.AdManager;
import com.weltevo.runningcaloriecounter.common.AppPreferences;
import com.weltevo.runningcaloriecounter.common.JsBridge;
import com.weltevo.runningcaloriecounter.common.LocaleHandler;
import com.weltevo.runningcaloriecounter.common.RateConfig;
import com.weltevo.runningcaloriecounter.common.RateDialog;
import com.weltevo.runningcaloriecounter.app2.CalorieDisplayController;
import com.weltevo.runningcaloriecounter.app2.PedometerDatabase;
import com.weltevo.runningcaloriecounter.app2.SensorController;
import com.weltevo.runningcaloriecounter.app2.Sensor_Service;
import com.weltevo.runningcaloriecounter.app2.WakeLockHolder;

public class MainActivity extends Activity {	
			
	public WebView webView;
	
	public AppPreferences preferences;
	public RateDialog rateDialog;
	public AdManager adManager;
	public LocaleHandler localeHandler;
	
	public SensorController serviceController;	
	public CalorieDisplayController workoutScreen; 
	
	public WakeLockHolder wakeLockHolder;
	public PedometerDatabase database;
	
	/**
	 * Set only in onPause and never cleared, so the first onResume after onCreate skips the redraw
	 * and every onResume after a pause asks workoutScreen to redraw.
	 */
	private boolean paused = false;	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		webView = findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsBridge(this), "Android");
		webView.loadUrl("file:///android_asset/index.html");

		preferences = new AppPreferences(this);
		// The new count reaches storage only when savePreferences runs, as it does in onPause.
		preferences.launchCount++;
		
		initControllers();		
	}

	@Override
	protected void onPause() {

		// Each pause counts toward the rating prompt. With RATE_REQUEST at 5, the sixth pause
		// since the last reset makes rateRequest 6, and 6 > 5 lets onBackPressed prompt.
		preferences.rateRequest++;
		preferences.savePreferences();
		paused = true;

		if (database != null) { database.closeDatabase(); }
		if (adManager != null) { adManager.pauseBanner(); }
		if (serviceController != null) { serviceController.onPause(); }

		super.onPause();
	}	
		
	@Override
	protected void onResume() {
		
		if (paused) {
			if (workoutScreen != null) { workoutScreen.requestDisplay(); }
		}

		if (serviceController != null) { serviceController.onResume(); }
		if (adManager != null) { adManager.resumeBanner(); }
		
		super.onResume();		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
			int[] grantResults) {
		
		// Only request code 1 is handled; any other code leaves the switch with no effect. A
		// denial, or an empty result array, refreshes the sensor controller instead of granting.
		switch (requestCode) {
			// Request code of the permission request
			case 1:
				
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {	
					serviceController.onPermissionGranted();				
				} else  { 
					if (serviceController != null) { serviceController.requestRefresh(); }
					break;
				}	
		}
	}
	
	/**
	 * The checks run in priority order. While the ad flow has not yet called hideAd the key is
	 * swallowed. An open dialog also swallows it, and an open menu is closed. A running workout
	 * asks the page to confirm exit. An unrated app past the pause threshold gets the rating
	 * prompt. Only then does the default close run.
	 */
	public void onBackPressed() {
		
		if (adManager != null && adManager.shouldShowAd) { return; }
		if (rateDialog != null && rateDialog.dialogOpen) { return; }
		if (rateDialog != null && rateDialog.menuOpen) { rateDialog.closeDialogs(); return; } 
		
		if (rateDialog != null && workoutScreen != null && workoutScreen.running) { 
			rateDialog.requestExit();
			return;
		}
		
		if (!preferences.rated && preferences.rateRequest > RateConfig.RATE_REQUEST) {
			if (rateDialog != null) { rateDialog.requestRate(); return; }
		}		
		
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {

		if (serviceController != null) { serviceController.stopTracking(); }
		if (wakeLockHolder != null) { wakeLockHolder.releaseWakeLock(); }
		if (adManager != null) { adManager.onDestroy(); }
		
		// Static cleanup on Sensor_Service runs after the instance helpers have stopped tracking
		// and released the wake lock.
		Sensor_Service.release();
		
		super.onDestroy();
	}
	
	public void initControllers() {
		
		// Built first because its constructor sets preferences.activationState, which AdManager's
		// constructor reads. It also looks up views, so setContentView must already have run.
		rateDialog = new RateDialog(this);
		database = new PedometerDatabase(this);
		wakeLockHolder = new WakeLockHolder(this, "runningcaloriecounter");
		serviceController = new SensorController(this);
		workoutScreen = new CalorieDisplayController(this);
		// Built last because its constructor may call hideLockLayer and refreshWorkout at once,
		// and both need workoutScreen to exist.
		adManager = new AdManager(this);
	}
	
	/**
	 * While adManager is still null, as it is during AdManager's own constructor, this method
	 * resumes the workout itself. Otherwise the ad flow calls refreshWorkout.
	 */
	public void hideLockLayer() { 
		findViewById(R.id.l).setVisibility(View.GONE);
		if (adManager == null && workoutScreen != null) { workoutScreen.resume(); }
	}
	
	public void refreshWorkout() { 
		if (workoutScreen != null) { workoutScreen.resume(); }
	}
	
	/**
	 * Stops step counting before the activity finishes; onDestroy then stops tracking.
	 */
	public void finishApp() {
		if (serviceController != null) { serviceController.stopCounting(); }
		finish();
	}
}
