/*
 * Settings screen that puts PrefsFragment in the activity's content area and runs a StartApp ad
 * alongside it. The ad loads with this activity as listener, so onReceiveAd shows it as soon as it
 * arrives and starts loading another. Ad failures are ignored.
 */
package com.elvolor.drawonfrozenscreen;

import android.app.Activity;
import android.os.Bundle;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class Prefs extends Activity implements AdEventListener {
	PrefsFragment fragment;
	private StartAppAd startAppAd;
	
	@Override
	public void onResume() {
	    super.onResume();
	    // startAppAd is null when SDK setup threw.
	    if (startAppAd != null) {
	    	startAppAd.onResume();
	    }
	}

	@Override
	public void onPause() {
	    super.onPause();
	    if (startAppAd != null) {
	    	startAppAd.onPause();
	    }
	}

	@Override
	public void onFailedToReceiveAd(Ad ad) {
		
	}

	@Override
	public void onReceiveAd(Ad ad) {
		try {
			startAppAd.showAd();
			startAppAd.loadAd();
		} catch (Exception ex) {}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    try {
			StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
			startAppAd = new StartAppAd(this);
			startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, this);
		} catch (Exception ex) {}
	    
	    fragment = new PrefsFragment();

	    getFragmentManager()
	        .beginTransaction()
	        .replace(android.R.id.content, fragment)
	        .commit();
	}
}
