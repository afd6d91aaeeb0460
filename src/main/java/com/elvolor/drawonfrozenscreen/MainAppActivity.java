/*
 * Launcher screen with three buttons. The set button shows a StartApp interstitial and opens the
 * live wallpaper picker for LWP once the ad is hidden or not displayed, or right away if showing
 * it throws. The rate button opens the store listing, and exit behaves like Back. The picker path
 * finishes the activity once a launch succeeds.
 */
package com.elvolor.drawonfrozenscreen;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class MainAppActivity extends Activity implements AdDisplayListener {
	private StartAppAd startAppAd;
	
	@Override
	public void onResume() {
	    super.onResume();
	    // startAppAd stays null if SDK setup threw in onCreate.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate);
		
		try {
			// Ad setup failures are swallowed and leave startAppAd null. The set button's showAd
			// call then throws and falls back to openWallpaperChooser.
			StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
			startAppAd = new StartAppAd(this);
			startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
		} catch (Exception ex) {}
		
		final Button buttonSet = findViewById(R.id.buttonSet);
		buttonSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					startAppAd.showAd(MainAppActivity.this);
				} catch (Exception ex) {
					openWallpaperChooser();
				}
			}
		});
		
		final Button buttonRate = findViewById(R.id.buttonRate);
		buttonRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri the_page = Uri.parse("market://details?id="
						+ getPackageName());
				Intent the_intent = new Intent(Intent.ACTION_VIEW, the_page);
				the_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(the_intent);
				} catch (ActivityNotFoundException e) {
					// With no app to handle market links, this falls back to the Play Store web
					// page.
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName())));
				}
			}
		});
		
		final Button buttonExit = findViewById(R.id.buttonExit);
		buttonExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	public void adClicked(Ad ad) {}

	@Override
	public void adHidden(Ad ad) {
		openWallpaperChooser();
	}

	@Override
	public void adNotDisplayed(Ad ad) {
		openWallpaperChooser();
	}
	
	/* open Wallpaper Picker */
	public void openWallpaperChooser() {
		try {
			// The first choice is the system screen that previews this app's LWP service directly.
			ComponentName cn = new ComponentName(this, LWP.class);
			Intent intent = new Intent(
					WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(
					WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);

			startActivity(intent);
			this.finish();
		} catch (Exception e) {

			try {
				Intent intent = new Intent();
				// The fallback is the generic live wallpaper list, plus a toast telling the user
				// to pick this app.
				intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				startActivity(intent);
				
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.choose) + " "
								+ getString(R.string.app_name) + " "
								+ getString(R.string.fromlist),
						Toast.LENGTH_LONG).show();
				this.finish();
			} catch (Exception ex) {
				// Both intents failed, so the activity stays open and shows an error toast.
				Toast err = Toast.makeText(getApplicationContext(),
						getString(R.string.setup_err), Toast.LENGTH_LONG);
				err.show();
			}
		}
	}

	@Override
	public void adDisplayed(Ad ad) {
		
	}
}
