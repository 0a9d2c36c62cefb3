/*
 * Schedules a repeating wakeup alarm that sends the "SyncOff" broadcast and cancels it in Stop.
 * The alarm fires first after the stored sync interval, then once per interval plus the sync-on
 * time. Unlike the 3G timers it has no enable flag, so SetAlarm always arms the alarm.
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

public class TimerSyncOff {
	public static final String ACTION="SyncOff";
	 public static void SetAlarm(Context context)
	    {
		 AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	       // Create a PendingIntent to send the broadcast
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
	      SharedPreferences preferenze = PreferenceManager
					.getDefaultSharedPreferences(context);
		    long time;
			String timetext;
			timetext=preferenze.getString("sync_interval", "1800000");//valore predefinito 30 minuti
		    // Both durations are stored as strings of milliseconds; a non-numeric value makes
		    // parseLong throw NumberFormatException before any alarm is set.
		    time=Long.parseLong(timetext);
	        long mills= SystemClock.elapsedRealtime();
	        long tempoSyncOn;
			tempoSyncOn=Long.parseLong(preferenze.getString("syncOn_time", "60000"));
	        
			// The first firing waits one interval. With the defaults 1800000 and 60000, it fires
			// 30 min from now and then every 1860000 ms (31 min). setRepeating replaces any
			// earlier alarm for an equal PendingIntent.
			mills=mills+time;
	        // repeats every sync interval plus the sync-on time
	        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,mills,time+tempoSyncOn, pendingIntent);
	        Log.i("timersync","timersync off iniziato durata "+time);
	     
	    }
	
	 public static void Stop(Context context)
	 {
		 try {
		 AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	     // This matches SetAlarm's PendingIntent by request code and action, so cancelling it ends
	     // all future repetitions.
	     PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
	     am.cancel(pendingIntent);
	      Log.i("timersync","timersync off interrotto");
		 }
		 catch (Exception e) {
				
				Log.i("timersync","timersync off interrotto exception");

			}

     }
	 private static Intent getIntent(){
		 return new Intent(ACTION);
    }
}
