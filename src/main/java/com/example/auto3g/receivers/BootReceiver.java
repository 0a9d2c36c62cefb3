/*
 * Handles system and app broadcasts using the default shared preferences. After boot it starts
 * ServizioAuto3G, but only when both "boot_setting" and "enbabled_setting" allow it. On an
 * airplane-mode change it sends "PAUSE" or "unpause" with typePause 2. On a
 * "send.auto3g.preference" request it sends back stored preferences one broadcast at a time,
 * followed by an end marker.
 */
package com.example.auto3g.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.example.auto3g.ServizioAuto3G;

import java.util.Map;

public class BootReceiver extends BroadcastReceiver {
	
	/**
	 * Sent as the "typePause" value so receivers can tell an airplane-mode pause apart from the
	 * other pause sources.
	 */
	public static final int EXTRA_AIRPLANE_MODE = 2;
	

	@Override
	public void onReceive(Context context, Intent intent) 

	{
		SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(context);


		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

			// With both defaults, boot_setting true and enbabled_setting false, nothing starts.
			// When boot_setting is true but the app is disabled, nothing is logged either.
			if (preferenze.getBoolean("boot_setting", true)) 	//se boot_setting è true avvio automaticamente
			{
				if (preferenze.getBoolean("enbabled_setting", false)) //se l'app è abilitata
				{
					Intent serviceIntent = new Intent(context,
							ServizioAuto3G.class);
					context.startService(serviceIntent);

					Log.i("onBoot", "servizio avviato");

				}
			} else {

				Log.i("onBoot", "servizio non avviato");
			}
		}


		if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {

    		Log.i("onBoot", "airplane mode changed");

			//metto pausa solo a chi lo ha abilitato

			boolean isAirplaneModeOn;
			if (!preferenze.getBoolean("am_check", true)) { 	// se il checkbox è deselezionato non faccio pausa
				return;
			}

			// The broadcast's "state" extra is acted on only when it agrees with the system
			// setting read here. For example, state=true while the setting is still 0 sends
			// nothing.
			isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
			boolean stateExtra = intent.getBooleanExtra("state", false); 

			if ( isAirplaneModeOn == stateExtra)
			{
				if(intent.getBooleanExtra("state", false)){	//se aereo acceso
					Intent i = new Intent();		//mando broadcast a auto3g
					i.setAction("PAUSE");
		            i.putExtra("typePause", EXTRA_AIRPLANE_MODE);	
		            context.sendBroadcast(i);

				}
				else{ //quando mettiamo aereo off
					Intent i = new Intent();		//mando broadcast a auto3g
					i.setAction("unpause");
		            i.putExtra("typePause", EXTRA_AIRPLANE_MODE);

		            context.sendBroadcast(i);

				}

			}

		}
		
		
		if (intent.getAction().equals("send.auto3g.preference")) 
		{
			
			Log.i("batteria", "richiesta pref ricevuta");
	     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    
	     // getAll returns every stored key, whatever its type. Each value is sent below as its
	     // toString text, so the receiver gets strings only.
	     Map<String, ?> keys = prefs.getAll();
	     
		 for(Map.Entry<String, ?> entry : keys.entrySet()){
		   
		     // These two keys are never forwarded.
		     if(!entry.getKey().equals("enbabled_setting") && !entry.getKey().equals("notification_check"))
		     {
		    	 Intent i = new Intent();
		    	 i.setAction("prefForPro");
		    	 i.putExtra("key",entry.getKey());
		    	 i.putExtra("value",entry.getValue().toString());

		    	 context.sendBroadcast(i);
		     }
		   }
		 // "endPrefForPro" is sent after the loop, even when no entries were sent, so the
		 // requester always learns that the list is complete.
		 Intent a = new Intent();
		 a.setAction("endPrefForPro");
		 context.sendBroadcast(a);
		 
		 Log.i("batteria", "end mandato");
	 
		}

	}

}
