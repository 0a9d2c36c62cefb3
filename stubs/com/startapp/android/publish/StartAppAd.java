// Stand-in for the StartApp ad SDK (an ad service, not rebuilt here): it shows no ads. loadAd hands
// its listener a blank Ad, showAd draws nothing and reports adNotDisplayed.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;

public class StartAppAd {
	private Ad ad;

	public StartAppAd(Context context) {
	}

	public static void showSlider(Activity activity) {
	}

	public void loadAd(AdEventListener listener) {
		ad = new Ad();
		// The listener is called at once on the caller's thread; the StartApp SDK reports only
		// after loading in the background.
		listener.onReceiveAd(ad);
	}

	public boolean showAd(AdDisplayListener listener) {
		listener.adNotDisplayed(ad);
		return false;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onBackPressed() {
	}
}
