/*
 * Mirrors the off timer for the "3GOn" broadcast with its own preferences. When delayOn_enable is
 * true, SetAlarm arms a one-shot wakeup alarm after the stored delay; otherwise it broadcasts
 * immediately. Stop cancels the armed alarm.
 */
package com.example.auto3g.timers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

public class Timer3GOn {

	public static final String ACTION="3GOn";
	 public static void SetAlarm(Context context)
	    {SharedPreferences preferenze = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		
			final long defaultWaitTime=5000;
			boolean timerOnEnabled=preferenze.getBoolean("delayOn_enable", false);
			// time holds the 5000 ms default only until the stored value replaces it; the
			// immediate path never uses it.
			long time=defaultWaitTime;
			if (timerOnEnabled){
			String timetext;
			// The key is time_delay, whose name differs from the flag's; a missing entry yields
			// "5000", a 5 s wait, and non-numeric text makes parseLong throw.
			timetext=preferenze.getString("time_delay", String.valueOf(defaultWaitTime));
			time=Long.parseLong(timetext);
			
			 AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		       // Create a PendingIntent to send the broadcast
		        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		    
		        // At 200000 ms uptime with a 5000 ms delay, the alarm is due at 205000 ms of
		        // elapsed realtime.
		        long mills= SystemClock.elapsedRealtime();
			mills=mills+time;
			
	        // ACTION differs from the off timer's, so this PendingIntent is distinct even with
	        // request code 0, and arming one timer does not replace the other.
	        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,mills, pendingIntent);
	        Log.i("timersync","timer3GOn on iniziato");
			}
			else context.sendBroadcast(getIntent());//azione immediata se il timer è disabilitato
      
	    }

	 public static void  Stop(Context context)
	 {
		 try {
		 final AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	     // This must match SetAlarm's PendingIntent by request code and action for cancel to find
	     // the alarm; the catch only logs, so callers never see a failure.
	     PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
	     am.cancel(pendingIntent);
	      Log.i("timersync","timer3GOn interrotto");
		 }
		 catch (Exception e) {
				
				Log.i("timersync","timer3GOn interrotto exception");

			}

     }
	 private static Intent getIntent(){
		 return new Intent(ACTION);
    }
	

}
