/*
 * Counts down and broadcasts ACTION_LOCK. Each tick checks the keyguard and broadcasts if the
 * screen is locked, and the end of the countdown broadcasts regardless, so receivers may get the
 * action several times in one run.
 */
package com.example.auto3g.timers;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

import com.auto3g.library.Conn3GUtil;

public class TimerLock extends CountDownTimer{
	public TimerLock(long millisInFuture, long countDownInterval,
			Context context) {
		super(millisInFuture, countDownInterval);
		this.context = context;
	}

	public static final String ACTION_LOCK = "ACTION_LOCK";
	 private Intent getIntent(){
		 return new Intent(ACTION_LOCK);
	 }
	 Context context;
	 Conn3GUtil connessione3g;

	

	@Override
	public void onFinish() {
		Log.i("RicezioneEventoSchermo","lock finito");
		context.sendBroadcast(getIntent());
	}

	@Override
	public void onTick(long millisUntilFinished) {
		KeyguardManager km =(KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	    // The timer is not cancelled here, so every locked tick sends another broadcast until
	    // onFinish.
	    boolean locked = km.inKeyguardRestrictedInputMode();
	     if (locked){ 
	    	 Log.i("RicezioneEventoSchermo","lock schermo bloccato");
	    	 context.sendBroadcast(getIntent());
	     }
	}

}
