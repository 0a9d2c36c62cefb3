/*
 * Turns system broadcasts about the wifi radio, the wifi network connection, the hotspot and phone
 * calls into app broadcasts with the action "pause" or "unpause". Each one carries a "typePause"
 * extra holding one of the mode codes below, so the receiver can tell which cause is being set or
 * released. The wifi branches run only while the "wifi_check" preference is on. The hotspot pause
 * also needs "wifiAp_check", but the hotspot release does not.
 */
package com.example.auto3g;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class WifiBroadcastReceiver extends BroadcastReceiver{
	/*
	 * IMPORTANTE!
	 * Ci sono varie flags di blocco dell'azione su 3g, ad ogni flag è assegnato un valore costante.
	 * 1 = wifi client
	 * 3 = wifi hotspot
	 * 7 = chiamata in corso
	 */
	public final static int EXTRA_WIFI_MODE = 1;
	/**
	 * Has the same value, 3, as EXTRA_AP_WIFI_ENABLED, but it is a pause code sent out, while that
	 * one is a hotspot state compared on the way in.
	 */
	public final static int EXTRA_AP_WIFI_MODE = 3;
	public final static int EXTRA_CALL_MODE = 7;
	/**
	 * These two are compared with the hotspot state after fixForICS, not with the raw extra.
	 */
	public final static int EXTRA_AP_WIFI_ENABLED = 3;
	public final static int EXTRA_AP_WIFI_DISABLED = 1;

	@Override
	public void onReceive(Context c, Intent i) {
//Controllo stato wifi
		if (i.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
		        Log.i("RicezioneEventoSchermo", "WIFI_STATE_CHANGED");
		        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
		        	// A missing preference counts as enabled, so wifi checking is on by default.
		        	boolean w = preferences.getBoolean("wifi_check", true);

		        	if(w==true)
		        	{

				        // A missing extra yields WIFI_STATE_UNKNOWN, which is not DISABLED, so
				        // nothing is sent.
				        int wifiState = i.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_UNKNOWN);
				        	if(wifiState==WifiManager.WIFI_STATE_DISABLED){
							        	Intent wifiOnStartService =new Intent();
							        	wifiOnStartService.setAction("unpause");
							        	wifiOnStartService.putExtra("typePause", EXTRA_WIFI_MODE);
							        	c.sendBroadcast(wifiOnStartService);
				        	}
		        	}
		      }

	
//Controllo state
	    if (i.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
	        Log.i("RicezioneEventoSchermo", "NETWORK_STATE_CHANGED");
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
	        	boolean w = preferences.getBoolean("wifi_check", true);
	
	        	if(w==true){
			        NetworkInfo netInfo = i.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		
			        // Any state other than CONNECTED or DISCONNECTED sends nothing and leaves the
			        // current pause as it is.
			        if (netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
			            Log.i("wifi", "wifi acceso");
					        Intent wifiAcceso =new Intent();
					        wifiAcceso.setAction("pause");
					        wifiAcceso.putExtra("typePause", EXTRA_WIFI_MODE);
					        c.sendBroadcast(wifiAcceso);
		
					}
			        if (netInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
			            Log.i("wifi", "wifi spento");
			            Intent wifiSpento =new Intent();
			            wifiSpento.setAction("unpause");
			            wifiSpento.putExtra("typePause", EXTRA_WIFI_MODE);
			            c.sendBroadcast(wifiSpento);
			        	}
	        	}
	      }
//Controllo ap acceso
	    if (i.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
		    
		    // A missing extra gives 0, which fixForICS leaves as 0; that matches neither 3 nor 1,
		    // so no broadcast follows.
		    final int intentState = i.getIntExtra("wifi_state", 0);
		    final int state = fixForICS(intentState);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
				boolean w = preferences.getBoolean("wifiAp_check", true);
		    	if(w==true && state==EXTRA_AP_WIFI_ENABLED)
		    	{
			    	 	Log.i("wifi", "ap acceso");
			    	 	Intent wifiApAccesso =new Intent();
			    	 	wifiApAccesso.setAction("pause");
			    	 	wifiApAccesso.putExtra("typePause", EXTRA_AP_WIFI_MODE);
			    	 	c.sendBroadcast(wifiApAccesso);
		    	}
		    	// Not gated by wifiAp_check, so turning the preference off while the hotspot is up
		    	// still lets its pause be released.
		    	if(state==EXTRA_AP_WIFI_DISABLED){
						Log.i("wifi", "ap spento");
						Intent wifiApSpento =new Intent();
						wifiApSpento.setAction("unpause");
						wifiApSpento.putExtra("typePause", EXTRA_AP_WIFI_MODE);
						c.sendBroadcast(wifiApSpento);
		    		}
	      }
	    
	    //servizio per chiamate
		
		if (i.getAction().equals("android.intent.action.PHONE_STATE")) {

			String callState = i.getStringExtra(TelephonyManager.EXTRA_STATE);
			// RINGING and OFFHOOK both send a pause with the call code, and only IDLE releases it.
			if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING))
			{
				Log.i("CallS46", "Ringing");
				Intent ringing =new Intent();
				ringing.setAction("pause");
				ringing.putExtra("typePause", EXTRA_CALL_MODE);
				c.sendBroadcast(ringing);
			}

			if(callState.equals(TelephonyManager.EXTRA_STATE_IDLE))
			{
				Log.i("CallS46", "idle");
				Intent callInCorso =new Intent();
				callInCorso.setAction("unpause");
				callInCorso.putExtra("typePause", EXTRA_CALL_MODE);
				c.sendBroadcast(callInCorso);
			}
			
			if(callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				Log.i("CallS46", "off hook");
				Intent callInCorso =new Intent();
				callInCorso.setAction("pause");
				callInCorso.putExtra("typePause", EXTRA_CALL_MODE);
				c.sendBroadcast(callInCorso);
			}
		}
	}
	
	//Fix per Android 4 che ha aumentato di 10 i valori
	public static int fixForICS(int state){
		// Values of 10 and up lose 10: 13 becomes 3 (enabled) and 11 becomes 1 (disabled). Values
		// below 10 pass through unchanged.
		if(state>=10){
			return state-10;
			}
		else{
			return (state);
			}
		
	}
}
