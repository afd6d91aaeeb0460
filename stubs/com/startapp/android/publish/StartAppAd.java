// Stand-in for the StartApp ad SDK, an ad service that no registry serves: it never has an ad, so a
// load fails and a show is not displayed.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd extends Ad {
	public enum AdMode { AUTOMATIC }

	public StartAppAd(Context context) {
	}

	public void loadAd() {
	}

	public void loadAd(AdMode mode) {
	}

	public void loadAd(AdMode mode, AdEventListener listener) {
		listener.onFailedToReceiveAd(this);
	}

	public void showAd() {
	}

	public void showAd(AdDisplayListener listener) {
		listener.adNotDisplayed(this);
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
