/*
 * Drives mobile-data switching from screen events. Screen-off starts a TimerLock, and
 * "ACTION_LOCK" stops the 3G-on alarm and arms the 3G-off alarm. "3GOff" turns data off and, if
 * "sync_enable" is set, arms a sync-off alarm. Its "SyncOff" broadcast turns data back on and arms
 * a sync-on alarm, whose "SyncOn" turns data off again. Unlocking cancels the pending lock, stops
 * those alarms and arms the 3G-on alarm. "comp_mode" decides whether screen power state or the
 * keyguard counts as locked.
 */
package com.example.auto3g.receivers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.auto3g.library.Conn3GUtil;
import com.example.auto3g.timers.Timer3GOff;
import com.example.auto3g.timers.Timer3GOn;
import com.example.auto3g.timers.TimerLock;
import com.example.auto3g.timers.TimerSyncOff;
import com.example.auto3g.timers.TimerSyncOn;

public class ScreenBroadcastReceiver extends BroadcastReceiver{
	
	Timer3GOn timer3GOn = new Timer3GOn();
	Timer3GOff timer3GOff = new Timer3GOff();
	TimerSyncOff timerSyncOff = new  TimerSyncOff();
	TimerSyncOn timerSyncOn= new TimerSyncOn();
	
	/**
	 * Assigned only on screen-off, so it is null until then; every cancel call is wrapped in a
	 * catch for that reason.
	 */
	TimerLock  timerLock;
		
	/**
	 * Fixed arguments for Conn3GUtil.settaConnessione: off is passed to turn the connection off
	 * and on to turn it on.
	 */
	private boolean off =false;
	private boolean on =true;
	/**
	 * This flag and timerLock keep their values between broadcasts only while the same receiver
	 * instance is reused.
	 */
	private boolean realLock = true; //diventa false dopo un ACTION_LOCK, torna true allo sblocco
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 
		 if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) 
		 {
			 Log.i("RicezioneEventoSchermo","Schermo ON");
			 if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("comp_mode", false)){
				 
				 try {
						 timerLock.cancel();
					
						 Log.i("RicezioneEventoSchermo","lock bloccato");
					 }catch (Exception e) {
					
					 }	
				 
				    // In comp_mode, screen-on counts as an unlock with no keyguard check.
				    ScreenUnlock(context);
					
			 }
			 else
			 {
				  
					KeyguardManager km =   (KeyguardManager)context.getSystemService( Context.KEYGUARD_SERVICE );
					boolean locked = km.inKeyguardRestrictedInputMode();
					
					    if(!locked)
					    {
					    	 
					    	 try {
							 
							 //fermo i 5 sec
							 timerLock.cancel();
						
							 Log.i("RicezioneEventoSchermo","lock bloccato");
						 }catch (Exception e) {
						
						 }	
							 
					    	// If realLock is still true, no ACTION_LOCK arrived before the screen
					    	// came back. Cancelling the timer was enough in that case, since the
					    	// off sequence never started.
					    	if(!realLock){
					     	    ScreenUnlock(context);	
					    	}
					    	
					 }
			 }
	    	
		 }
    	
    	if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
    		 Log.i("RicezioneEventoSchermo","Schermo PRESENT");
            
    		 // USER_PRESENT always unlocks, whatever the mode or flag state.
    		 ScreenUnlock(context);
    		 
        }
		 
		 if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { 
	    		 Log.i("RicezioneEventoSchermo","Schermo OFF");
	    		 // When realLock is false, a lock has already taken place, so no new timer is
	    		 // started.
	    		 if(realLock){
	    			 
	    			 //controllo se sono in comp mode
	    			 
	    			 if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("comp_mode", false))
	    			 {

						 // comp_mode uses 200 and 200 for the TimerLock arguments; normal mode
						 // below uses 5200 and 50.
						 timerLock = new TimerLock(200, 200, context);
						 timerLock.start();
	    				
	    			   }else{
	    	    			 
	    				 timerLock = new TimerLock(5200, 50, context);
						 timerLock.start();
	    			 
	    			 }
	    		 }
	    		
		 }
		    	      
		    	      if (intent.getAction().equals("ACTION_LOCK")){
		    	    	  
		    	    	  Log.i("RicezioneEventoSchermo","Schermo LOCK");
			    	    	 // Clearing realLock marks the device as really locked. The next
			    	    	 // unlock path then runs ScreenUnlock, and further screen-offs skip
			    	    	 // starting a new TimerLock.
			    	    	 realLock = false;
			    		 	try {
			    					   timerLock.cancel();
								 }catch (Exception e)
			    		 		{
			    			
			    		 		}
			    		 
			    		 //fermare i 3g
			    		 	 try {
			    		 		timer3GOn.Stop(context);
			    		 	 }catch(Exception e){}
			    		 	// Arming the 3G-off alarm is what later produces the "3GOff" handling
			    		 	// below.
			    		 	timer3GOff.SetAlarm(context);
	    	    	  
		    	      }
		
		 
		 if(intent.getAction().equals("3GOff")){
			 
			 Conn3GUtil.settaConnessione(off, context);
		 
			 StartSyncOff(context);
			 
		 }
		 
		 
		 if(intent.getAction().equals("3GOn")){ 
			 
			 Conn3GUtil.settaConnessione(on, context); 
			 
		 }
		
		 
		 if (intent.getAction().equals("unpause2")){
			 	
			 	Log.i("RicezioneEventoSchermo", "Servizio UNPAUSE");
			    
				boolean locked=isScreenLocked(context);
				
				// The flag is resynced from the current lock state after a pause ends, because
				// events may have been missed during the pause.
				realLock= !locked;			     
					
				     if(locked)  	//schermo bloccato
				     {
								// If the screen is still locked, data is not switched off here;
								// only the sync-off alarm is restarted, subject to sync_enable.
								StartSyncOff(context);
				     }
		     }
		 
		 if(intent.getAction().equals("SyncOff")){
				
			 	Log.i("timersync", "timersync off finito");
			    
			 	StartSyncOn(context);
			
			 }
		 
		 if(intent.getAction().equals("SyncOn")){
				
			 	Log.i("timersync", "timersync on finito");
			    
			 	EndSyncOn(context);
			
			 }
		  	  
	}
	
	
	
	/**
	 * Stops all four alarms without touching realLock or the connection, so other code can call it
	 * without an instance.
	 */
	public static void stopScreenTimers(Context context)
	{
		Log.i("RicezioneEventoSchermo", "fermo i timer (metodo static)");
		TimerSyncOn.Stop(context);
		TimerSyncOff.Stop(context);
		Timer3GOn.Stop(context);
		Timer3GOff.Stop(context);
		
	}
	
	
	 private void ScreenUnlock(final Context context){
		 realLock = true;

		 TimerSyncOff.Stop(context);
		 Timer3GOff.Stop(context);
		 TimerSyncOn.Stop(context);
		 // Order matters: the off and sync alarms are stopped before the 3G-on alarm is armed, so
		 // a pending off or sync step can't run after the unlock.
		 Timer3GOn.SetAlarm(context);
	 }
	 
	 
	 
	 private void StartSyncOn(Context context){
		 
							Conn3GUtil.settaConnessione(on, context);
							timerSyncOn.SetAlarm(context);
	
	 }
	 
	 
 private void EndSyncOn(Context context){
		 
		 Log.i("timersync", "timersync on finito schermo bloccato");
		 // This ends the sync window. Nothing re-arms SyncOff here, so each "3GOff" gives at most
		 // one sync-on and sync-off cycle.
		 Conn3GUtil.settaConnessione(off, context);
	
	 }
	 
	 
	 private void StartSyncOff(final Context context){
		 
		 boolean    syncEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sync_enable", false);
		 // With sync disabled, data stays off after "3GOff" until the next unlock.
		 if(syncEnabled)
			 {
			 	TimerSyncOff.SetAlarm(context);
			}
	 }
	 
	 public static boolean isScreenLocked(Context context){
		 
		 // comp_mode treats a dark screen as locked; otherwise only an active keyguard counts, so
		 // a screen-off device without a keyguard reads as unlocked.
		 if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("comp_mode", false))
		 {
			 
			 PowerManager myPM;
			 myPM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);	//controllo se schermo off tramite POWER MANAGER

			 if (myPM.isScreenOn()) {
				 return false;
			 } else {
				 return true;
			 }
			 
		 }
		 else{
			//controllo se bloccato tramite keyguard
			 KeyguardManager km =   (KeyguardManager)context.getSystemService( Context.KEYGUARD_SERVICE );
			 
			    if(km.inKeyguardRestrictedInputMode())
			    	return true;
			    else
			    	return false;
		
		 }
		}
	 
}
