/*
 * Arms a one-shot wakeup alarm that sends the "SyncOn" broadcast after the stored sync-on time,
 * and cancels it. SetAlarm is an instance method, so callers need an object; Stop is static and
 * needs only a Context.
 */
package com.example.auto3g.timers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

@SuppressLint("Wakelock")
public class TimerSyncOn {
	
	public static final String ACTION="SyncOn";
	 public void SetAlarm(Context context)
	 {AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
     PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
     long mills= SystemClock.elapsedRealtime();
     long tempoSyncOn;
     SharedPreferences preferenze = PreferenceManager
				.getDefaultSharedPreferences(context);
		
        // The same syncOn_time key adds to the SyncOff repeat period. A missing value gives 60000,
        // so the broadcast comes one minute after SetAlarm. Non-numeric text makes parseLong throw
        // NumberFormatException.
        tempoSyncOn=Long.parseLong(preferenze.getString("syncOn_time", "60000"));
     mills=mills+tempoSyncOn;
     am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,mills, pendingIntent); //one-time timer
     Log.i("timersync","timersync on iniziato");

 }
	
	 public static void Stop(Context context)
	 {
		 try {
		 AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	     // The same request code and action let this cancel the alarm SetAlarm armed; exceptions
	     // are only logged.
	     PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
	     am.cancel(pendingIntent);
	      Log.i("timersync","timersync on interrotto");
		 }
		 catch (Exception e) {
				
				Log.i("timersync","timersync on interrotto exception");

			}

     }
	 private static Intent getIntent(){
		 return new Intent(ACTION);
    }
	

}
