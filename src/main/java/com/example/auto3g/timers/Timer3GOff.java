/*
 * Schedules or cancels the "3GOff" broadcast. SetAlarm reads the default shared preferences. When
 * the delay is enabled, it arms a one-shot wakeup alarm that sends the broadcast after the stored
 * delay; otherwise it broadcasts at once. Stop cancels the armed alarm.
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

public class Timer3GOff {
	public static final String ACTION="3GOff";
	 public static void SetAlarm(Context context)
	    {
		  
		SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(context);
		
			// The delay applies only when this flag is true; a missing entry counts as false.
			boolean timerOffEnabled=preferenze.getBoolean("delayOff_enable", false);
			
			if (timerOffEnabled){
				
			final String TimerOff_key="time_delayOff";
			final long defaultTime=30000;
			long time=defaultTime;
			String timetext;
			// The delay is stored as a string of milliseconds; text that is not a plain long makes
			// parseLong throw NumberFormatException, which is not caught here.
			timetext=preferenze.getString(TimerOff_key, String.valueOf(defaultTime));
			time=Long.parseLong(timetext);
			
	        long mills= SystemClock.elapsedRealtime();
			
	 
			// With the 30000 default and an uptime of 100000 ms, the alarm is due at 130000 ms of
			// elapsed realtime, 30 s from now, counting time spent asleep.
			mills=mills+time;
	      AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	       // Create a PendingIntent to send the broadcast
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
	        // set replaces any earlier alarm for an equal PendingIntent, so calling SetAlarm again
	        // restarts the delay instead of adding a second alarm.
	        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,mills, pendingIntent);
	        Log.i("timersync","timer3GOff on iniziato");
			}
		
			else context.sendBroadcast(getIntent());//azione immediata se il timer è disabilitato
	    }

	 public static void  Stop(Context context)
	 {try {
	 final AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
     // The request code and action are the same as in SetAlarm, so this PendingIntent matches the
     // armed one and cancel removes it; with nothing armed, cancel does nothing.
     PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
     am.cancel(pendingIntent);
     Log.i("timersync","timer3GOff interrotto");
	 }
	 catch (Exception e) {
			
			Log.i("timersync","timer3GOff interrotto exception");

		}

 }
	 private static Intent getIntent(){
		 return new Intent(ACTION);
    }
	
 
}
