// Stand-in for the StartApp ad SDK, an ad service that no registry serves: how a load ends.
package com.startapp.android.publish;

public interface AdEventListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}
