/*
 * Runs the ad flow that gates the app's lock layer. The constructor either shows a banner at once,
 * when activationState is 1, or loads an interstitial and polls for it until it shows or time runs
 * out. Either path ends in hideAd, which removes the lock layer and clears shouldShowAd so
 * MainActivity stops swallowing the back key, and then the workout screen is refreshed. All
 * delayed work goes through one Handler created on the constructing thread, and onDestroy clears
 * it.
 */
package com.weltevo.runningcaloriecounter.common;

import android.os.Handler;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.weltevo.runningcaloriecounter.MainActivity;
import com.weltevo.runningcaloriecounter.R;

public class AdManager {
	
	private InterstitialAd interstitialAd;
	private AdView adMobView;
	private MainActivity mainActivity;
	private AdRequest adRequest;
	private Handler handler;
	private Runnable pollRunnable;
	
	private boolean adClosed, waitForAd, loadingInterstitial, adRequested;
	public boolean shouldShowAd = true;
	/**
	 * Times are in milliseconds. The first poll runs after 1000 ms and then every 500 ms. The
	 * fourteenth failed poll makes waited 7000 and gives up, about 7.5 s after construction.
	 */
	private int maxWait = 7000, waited = 0, pollInterval = 500;
			
	public AdManager(MainActivity _mainActivity) {
		
		mainActivity = _mainActivity;
		
		waitForAd = true;
		adClosed = false;
		loadingInterstitial = false;
		adRequested = false;
		
		adRequest = buildAdRequest();
		createAd();

		handler = new Handler();

		// Polls until the interstitial is loaded or maxWait has passed
		pollRunnable = new Runnable() {
			
	    	@Override 
	    	public void run() {
	    		
	    		// finish becomes true when no load started (interstitialAd is null or loadAd
	    		// threw) or when the wait runs out; both cases hide the lock layer and refresh.
	    		boolean finish = false;
	    		
	    		if (loadingInterstitial) {
	    			if (interstitialAd.isLoaded()) {
	    				interstitialAd.show();
	    				
	    				// After show, the lock layer goes 500 ms later. The workout refresh is
	    				// left to the onAdClosed listener.
	    				handler.postDelayed(new Runnable() { 
	    					
	    					public void run() { 
	    						hideAd(); 
	    					}
	    				}, pollInterval);	
	    			} else {
	    				
	    				waited += pollInterval;
	    				
	    				if (waited >= maxWait) {
	    					finish = true;
	    				} else {
	    					handler.postDelayed(pollRunnable, pollInterval);	    					
	    				}
	    			}
	    		} else {
	    			finish = true;
	    		}

	    		if (finish) {
	    			hideAd();
	    			mainActivity.refreshWorkout();
	    		}
	    	}
    	};
    	
    	// activationState 1 skips the interstitial entirely and goes straight to the banner.
    	if (mainActivity.preferences.activationState == 1) {
    		hideAd();
    		showBanner();
    		mainActivity.refreshWorkout();
    	} else {
    		loadInterstitial();
    		handler.postDelayed(pollRunnable, pollInterval * 2);
    	}

    	// adRequested becomes true only after a banner's loadAd ran, so this fallback adds a
    	// banner only if none was requested in 10 s. The timeout path never calls showBanner, so
    	// it relies on this fallback.
    	handler.postDelayed(new Runnable() { 
    		
    		public void run() { 
    			if (!adRequested) { 
    				showBanner();
    			}
    		}
    	}, 10000L);
	}	
	
	private AdRequest buildAdRequest() {
		return new AdRequest.Builder().build();
	}
	
	private void createAd() {
		// If construction fails, interstitialAd stays null and loadInterstitial skips it, so the
		// first poll finishes at once.
		try {
        	interstitialAd = new InterstitialAd(mainActivity);
        	interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
		} catch (Exception e) { }
	}
    
    private void loadInterstitial() {
     	if (interstitialAd != null) {
     		try {
       			interstitialAd.loadAd(adRequest);    
       			interstitialAd.setAdListener(new AdListener() { public void onAdClosed() { 
        				
       				adClosed = true;
       				// waitForAd lets only the first close refresh the workout; later closes, from
       				// tryShowInterstitial, only replace the banner.
       				if (waitForAd) { mainActivity.refreshWorkout(); waitForAd = false; }  
       				
       				showBanner();
       			} });
       			
       			// Set only when loadAd did not throw, so tryShowInterstitial and the poll treat a
       			// failed load as never started.
       			loadingInterstitial = true;
     		} catch (Exception e) { }
      	} 
     }
    
    public void pauseBanner() {
    	if (adMobView != null) { try { adMobView.pause(); } catch (Exception e) { } }
    }
     
    public void resumeBanner() {
    	if (adMobView != null) { try { adMobView.resume(); } catch (Exception e) { } }
    }
    
    /**
     * Each call adds to the stored adCount, and the method returns true only when it shows an ad.
     * With loading started, adCount at 5 or more, an ad loaded and no pending close, it shows the
     * ad and resets adCount to 0. After a close it clears adClosed and requests a fresh ad. If no
     * load has started it starts one.
     */
    public boolean tryShowInterstitial() {
       	
    	mainActivity.preferences.adCount++;
		
		if (loadingInterstitial && mainActivity.preferences.adCount >= 5) {
			
			if (adClosed || !interstitialAd.isLoaded()) { 
				if (adClosed) {
					adClosed = false;
				} else { 
					return false;
				}
				
			} else {
				mainActivity.preferences.adCount = 0;			
				interstitialAd.show();
				return true;
			}
		} else if (loadingInterstitial) {
			return false;
		} 
		
		loadInterstitial();
		return false;
    }
    
    public void hideAd() {
    	this.shouldShowAd = false;
    	// Clearing shouldShowAd here is what lets onBackPressed handle the back key again.
    	mainActivity.hideLockLayer();
    }
    
    public void showBanner() {
    	
        // Exceptions inside are swallowed and leave adRequested false.
        handler.postDelayed(new Runnable() { 
        	
     		public void run() {
     			
    			try {
    				// Each call replaces the AdView in container R.id.a; adRequested stops the 10 s
    				// fallback.
    				RelativeLayout container = mainActivity.findViewById(R.id.a);  
    				if (adMobView != null) { container.removeView(adMobView); adMobView.destroy(); }
    				adMobView = new AdView(mainActivity);
   					adMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
   					adMobView.setAdSize(AdSize.BANNER);
    			
    				container.addView(adMobView);	
    				adMobView.loadAd(adRequest);   
    				adRequested = true;
    			
    			} catch (Exception e) { }
    		}
        }, 10L);
    }
    
    public void onDestroy() {
    	// Removes the pending poll, fallback and banner posts, so none of them runs against a
    	// destroyed activity.
    	handler.removeCallbacksAndMessages(null);
    	if (adMobView != null) { try { adMobView.destroy(); } catch (Exception e) { } };
    }
}
