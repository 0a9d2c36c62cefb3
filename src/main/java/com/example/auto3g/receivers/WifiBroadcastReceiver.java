/*
 * Turns Wi-Fi, hotspot and phone-call events into "PAUSE" and "unpause" broadcasts. Each broadcast
 * carries a "typePause" code naming its source: 1 for Wi-Fi, 3 for hotspot, 7 for calls. Wi-Fi
 * events are gated by "wifi_check", and only hotspot pauses are gated by "wifiAp_check".
 */
package com.example.auto3g.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class WifiBroadcastReceiver extends BroadcastReceiver {

	/**
	 * EXTRA_WIFI_MODE, EXTRA_AP_WIFI_MODE and EXTRA_CALL_MODE are typePause codes. The two
	 * EXTRA_AP_WIFI_ state constants are compared against the hotspot state after fixForICS.
	 * EXTRA_WIFI_MODE and EXTRA_AP_WIFI_DISABLED share the value 1 but are never compared with
	 * each other.
	 */
	public static final int EXTRA_WIFI_MODE = 1;
	
	public static final int EXTRA_AP_WIFI_DISABLED = 1;
	public static final int EXTRA_AP_WIFI_ENABLED = 3;

	public static final int EXTRA_AP_WIFI_MODE = 3;
	
	public static final int EXTRA_CALL_MODE = 7;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) { // mando unpause nel caso wifi spento
			Log.i("RicezioneEventoSchermo", "WIFI_STATE_CHANGED" );
			
			boolean checkWifi=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_check", true);
			if(checkWifi){
				int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

				// Only the disabled state sends anything; enabling Wi-Fi alone doesn't pause,
				// because the pause waits for a CONNECTED network state below.
				if (extraWifiState == WifiManager.WIFI_STATE_DISABLED) {
					
	        		Intent i = new Intent();		//mando broadcast a auto3g
	        		i.setAction("unpause");
	                i.putExtra("typePause", EXTRA_WIFI_MODE);
	                
	                context.sendBroadcast(i);

				}
			}			

		}
		
		
		
		if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			Log.i("RicezioneEventoSchermo", "NETWORK_STATE_CHANGED");

			boolean checkWifi=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_check", true);
			if(checkWifi){
			
			NetworkInfo info = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			
			
			// States other than CONNECTED and DISCONNECTED, such as CONNECTING, send nothing.
			if(info.getState().equals((NetworkInfo.State.CONNECTED)))
			{
		        Log.i("wifi","wifi acceso");

			
        		Intent i = new Intent();		//mando broadcast a auto3g
        		i.setAction("PAUSE");
                i.putExtra("typePause", EXTRA_WIFI_MODE);

                context.sendBroadcast(i);

			}
			
			
			
			if(info.getState().equals(NetworkInfo.State.DISCONNECTED))
			{
		        Log.i("wifi","wifi spento");
		        
        		Intent i = new Intent();		//mando broadcast a auto3g
        		i.setAction("unpause");
                i.putExtra("typePause", EXTRA_WIFI_MODE);

                context.sendBroadcast(i);
				
			}
			}
		}

		//wifi AP
			
			if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")
					) {
				// A missing extra defaults to 0. fixForICS keeps it at 0, which matches neither
				// branch, so nothing is sent.
				int state = intent.getIntExtra("wifi_state", 0);
			    state = fixForICS(state);
				
				// Only the pause depends on wifiAp_check. The unpause below is sent whenever the
				// hotspot turns off, so a pause raised before the option was cleared can still be
				// lifted.
				if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifiAp_check", true) && state == EXTRA_AP_WIFI_ENABLED){
					Log.i("wifi","ap acceso");
			    	        				 
			    	Intent i = new Intent();		//mando broadcast a auto3g
					 i.setAction("PAUSE");
					
					 i.putExtra("typePause", EXTRA_AP_WIFI_MODE);
		    		
					 context.sendBroadcast(i);
				}
				if(state == EXTRA_AP_WIFI_DISABLED){
					Log.i("wifi","ap spento");
					Intent i = new Intent();		//mando broadcast a auto3g
					 i.setAction("unpause");
					
					 i.putExtra("typePause", EXTRA_AP_WIFI_MODE);
					 
					 context.sendBroadcast(i);
					
				}
			
			}
		
				
		if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){

				// Call broadcasts are not gated by any preference. Ringing and off-hook both
				// pause, and only idle unpauses.
				if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING))
				{
					Log.i("CallS46","Ringing");
					
					Intent i2 = new Intent();		//mando broadcast a auto3g
					i2.setAction("PAUSE");
	                i2.putExtra("typePause", EXTRA_CALL_MODE);
					 
					 context.sendBroadcast(i2);
					
				}
				if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE))
				{
					Log.i("CallS46","idle");
					
					Intent i2 = new Intent();		//mando broadcast a auto3g
					i2.setAction("unpause");
	                i2.putExtra("typePause", EXTRA_CALL_MODE);
					 
					 context.sendBroadcast(i2);
					
				}
				if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				{
					Log.i("CallS46","off hook");
					
					Intent i2 = new Intent();		//mando broadcast a auto3g
					i2.setAction("PAUSE");
	                i2.putExtra("typePause", EXTRA_CALL_MODE);
					 
					 context.sendBroadcast(i2);
				}
		       
		}

	}
	
	// porto gli stati >= 10 nell'intervallo degli stati base togliendo 10
	public static int fixForICS(int state) {
	    // Example: 13 becomes 3 and matches EXTRA_AP_WIFI_ENABLED; 11 becomes 1 and matches
	    // EXTRA_AP_WIFI_DISABLED; values below 10 pass through unchanged.
	    if (state >=10)
	    	return state - 10;
	    else
	    	return state;
	}

}
