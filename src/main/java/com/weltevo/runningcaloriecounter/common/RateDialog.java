/*
 * Manages the native dialog overlay and the rating flow, and sets preferences.activationState when
 * constructed. The page toggles dialogOpen and menuOpen through JsBridge, and the native methods
 * call back into the page with js_close, js_exit and js_rate. Rating sets preferences.rated and
 * may open the store's market URL, falling back to the web URL when that fails. The constructor
 * looks up views and reads preferences, so it needs setContentView done and preferences built.
 */
package com.weltevo.runningcaloriecounter.common;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltevo.runningcaloriecounter.MainActivity;
import com.weltevo.runningcaloriecounter.R;

import java.security.MessageDigest;
import java.util.Calendar;

public class RateDialog {

	public boolean dialogOpen, menuOpen = false;
	
	private String share_url = "https://play.google.com/store/apps/details?id=";
	private String market_url = "market://details?id=";	
	private String privacy_policy_url = "http://www.appmaker.example/privacy-policy/?l=";
	private String language_code;
	private String package_name;
			
	private FrameLayout dialog_container;
	private LinearLayout dialog_lock;
	private ImageView btn_unlock;
	private MainActivity mainActivity;
	
	public RateDialog(MainActivity _mainActivity) {
	
		this.mainActivity = _mainActivity;
		this.package_name = mainActivity.getPackageName();
		
		share_url += package_name;
		market_url += package_name;
		language_code = mainActivity.getString(R.string.lng);
		
		dialog_container = mainActivity.findViewById(R.id.dialogs);
		dialog_lock = mainActivity.findViewById(R.id.dialog_lock);
		
		btn_unlock = mainActivity.findViewById(R.id.btn_unlock);
		btn_unlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialogs();
			}
		});
		
		checkActivation();
	}
	
	/**
	 * Prefixes the input with a fixed string, MD5-hashes it, hex-encodes each byte and keeps the
	 * first 10 characters. Bytes below 0x10 give one digit, so 0x0a becomes "a". Any exception
	 * returns "", which checkActivation never counts as a match.
	 */
	private String createHash(String _str) {

		try {
			_str = "ca-app-pub-0000000000000000/0000000000" + _str;

			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(_str.getBytes());
			byte[] hash = digester.digest();

			StringBuffer hexString = new StringBuffer();
			
			for (int i = 0; i < hash.length; i++) {
				hexString.append(Integer.toHexString(0xFF & hash[i]));
			}
			
			_str = hexString.toString();

			if (_str.length() > 10)
				_str = _str.substring(0, 10);
			else
				_str = _str.substring(0, _str.length() - 1);

			return _str;

		} catch (Exception e) {
			return "";
		}
	}
	
	private void showDialogs() { 
		dialog_container.setVisibility(View.VISIBLE);
	}
	
	private void checkActivation() {
		
		try {
			
			Calendar today = Calendar.getInstance();
			int year, month, day;
			today.setFirstDayOfWeek(Calendar.MONDAY);					
			day = today.get(Calendar.DAY_OF_MONTH);
			// Calendar months start at 0, hence the +1. The three numbers are joined with no
			// separators or padding.
			month = (today.get(Calendar.MONTH) + 1);	
			year = today.get(Calendar.YEAR);
			
			String cr = createHash("" + year + month + day);
						
			// A stored id equal to today's hash sets activationState to 1, and AdManager then
			// skips the interstitial. Otherwise today's hash is saved, so the next launch on the
			// same day matches. activationState itself is not stored and is worked out again at
			// each construction.
			if (!cr.isEmpty() && mainActivity.preferences.anonymousId.equals(cr)) { 
				mainActivity.preferences.activationState = 1;
			} else {
           		mainActivity.preferences.anonymousId = cr;
           		mainActivity.preferences.savePreferences();
				mainActivity.preferences.activationState = 0;
			} 
			
		} catch (Exception e) { }
	}
	
	/**
	 * menuOpen is left unchanged here; the page reports it through JsBridge.
	 */
	public void closeDialogs() {
		
		dialog_container.setVisibility(View.GONE);
		dialog_lock.setVisibility(View.GONE);
		mainActivity.webView.loadUrl("javascript:js_close()"); 
		dialogOpen = false;		
	}
	
	/**
	 * Any score sets rated, so onBackPressed never prompts again; only 4 or 5 stars open the
	 * store, and a score of 3 just closes the dialogs.
	 */
	public void rate(int _stars) {
		
		mainActivity.preferences.rated = true;
		dialogOpen = false;	
		
		if (_stars >= 4) {
			try{
				mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market_url)));
			} catch (Exception e) {
				try { 
					mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(share_url)));
				} catch (Exception ee) { }
			}		
		}

		closeDialogs();
	}

	/**
	 * The page handles the exit confirmation, and JsBridge's "drc" action is the native path that
	 * ends the app.
	 */
	public void requestExit() {
		mainActivity.webView.loadUrl("javascript:js_exit()"); 
	}
	
	public void showLockScreen() {
		dialog_lock.setVisibility(View.VISIBLE);
		dialogOpen = true;
		showDialogs();
	}
	
	public void requestRate() {
		// The reset means that if the user declines, another RATE_REQUEST + 1 pauses must pass
		// before the next prompt.
		mainActivity.preferences.rateRequest = 0;
		dialogOpen = true;
		mainActivity.webView.loadUrl("javascript:js_rate()"); 
	}
	
	public void openPrivacyPolicy() {
		
		try{
			// The language code from the lng string resource is appended, and a launch failure is
			// ignored.
			mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacy_policy_url + language_code)));
		} catch (Exception e) { }
	}
	
	public void openMarket() {
		
		// The page gets js_close before the store opens, and rated is set even if neither store
		// URL can be launched.
		closeDialogs();
		
		mainActivity.preferences.rated = true;
		dialogOpen = false;
		
		try{
			mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market_url)));
		} catch (Exception e) {
			try { 
				mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(share_url)));
			} catch (Exception ee) { }
		}		
	}
}
