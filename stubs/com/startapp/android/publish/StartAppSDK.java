// Stand-in for the StartApp ad SDK (an ad service, not rebuilt here): init only logs.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {
	public static void init(Context context, String developerId, String appId, boolean returnAds) {
		Log.i("StartAppSDK", "stand-in: no ads, app " + appId);
	}
}
