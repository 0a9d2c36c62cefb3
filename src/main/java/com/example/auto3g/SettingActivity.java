/*
 * Hosts the settings screen and forwards every preference change to other components as a
 * "preferenze" broadcast. It wires a reset entry that wipes and restores the preferences through
 * two dialogs, and shows an info dialog when "notification_fore" is switched on. While the
 * activity is in the foreground, a Handler repeats refreshBannerAd every ten seconds. onResume
 * starts that loop and onPause stops it. The change listener is registered in onCreate and
 * unregistered in onDestroy, so notifications arrive for the activity's whole lifetime.
 */
package com.example.auto3g;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.norteto.auto3g.R;

public class SettingActivity  extends  SherlockPreferenceActivity
implements
SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Both are rebuilt on every onResume by startRunnable, and stopRunnable reads them, so they
	 * stay null until the first resume.
	 */
	Handler handlerPro;
	Runnable runnablePro;
	
	/**
	 * Delay between banner refreshes in milliseconds: 1000 * 10 = 10000 ms, that is ten seconds.
	 */
	final private int TEMPO_REFRESH_BANNER = 1000 * 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The preferences are inflated before the content view is set, and the findPreference
		// calls below rely on them already being loaded.
		this.addPreferencesFromResource(R.layout.setting_activity);
		this.setContentView(R.layout.ad_banner_pref);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		  SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(this);
		  // This registration is paired with the unregister call in onDestroy.
		  sharedPref.registerOnSharedPreferenceChangeListener(this);	//registro listener che controlla i cambiamenti delle preferences
		 
		 CheckBoxPreference mCheckBoxPref = (CheckBoxPreference) findPreference("enbabled_setting");
		 PreferenceScreen preferenceScreen = getPreferenceScreen();
		 // Only the checkbox is removed from the screen; the stored "enbabled_setting" value stays
		 // in the preferences and is still read elsewhere.
		 preferenceScreen.removePreference(mCheckBoxPref);
		 
		 
		 
		 Preference resetPref = findPreference("reset_pref");
		 resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(SettingActivity.this);
				mBuilder.setTitle(R.string.alertResetPrefTitle);
				mBuilder.setMessage(R.string.alertResetPrefMessage);
				
				 mBuilder.setPositiveButton(R.string.alertOk, new DialogInterface.OnClickListener() {
				    	
				    	@Override
				    	public void onClick(DialogInterface dialog, int id) {
				    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
				    	    SharedPreferences.Editor editor = pref.edit();
							// commit writes the cleared state synchronously, before the defaults
							// are read back on the next line.
							editor.clear();
							editor.commit();
							
							// readAgain is true so the XML defaults are applied again even though
							// they were already applied once; without it, the cleared preferences
							// would stay empty.
							PreferenceManager.setDefaultValues(getApplicationContext(), R.layout.setting_activity, true);
							
							AlertDialog.Builder nBuilder = new AlertDialog.Builder(SettingActivity.this);
							nBuilder.setTitle(R.string.alertResetDoneTitle);
							nBuilder.setMessage(R.string.alertResetDoneMessage);
				    		nBuilder.setNegativeButton(R.string.alertOk, new DialogInterface.OnClickListener() {
				    	    	
				    	    	@Override
				    	    	public void onClick(DialogInterface dialog, int id) {
				    	    		
				    	    		Intent ir = new Intent(SettingActivity.this, MainActivity.class);	
									  startActivity(ir);
				    	        
				    	    	}
				    	});
				    		AlertDialog dialog2 = nBuilder.create();
				    		// The done dialog can't be dismissed with back, so the user has to
				    		// press its button, which opens MainActivity.
				    		dialog2.setCancelable(false);
				    		dialog2.show();
				    	}
				 });
				    
				 mBuilder.setNegativeButton(R.string.alertCancel, new  DialogInterface.OnClickListener() {
				    	
				    	@Override
				    	public void onClick(DialogInterface dialog, int id) {
				    		
				    	}
				 });
				 AlertDialog dialog = mBuilder.create();
				 dialog.show();
				// Returning true marks the click as handled.
				return true;
			}
		});
		 
	
	}
	
	
	@Override
	 protected void onResume() {
		// Each resume builds a fresh Handler and Runnable, replacing any earlier pair.
		startRunnable();
		
		super.onResume();
	 }
	
	
	
	 @Override
	    protected void onPause() {
	    
	  stopRunnable();

	  super.onPause();
	 }
	 
	 @Override
	    protected void onDestroy() {
	  PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

	  super.onDestroy();
	 }
	 
	 @Override
	  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key == null) {
			return; // il clear() del reset arriva senza chiave
		}
		
		// Every non-null key change goes out as a "preferenze" broadcast, with the key name itself
		// carried in the "typePause" extra.
		Intent i = new Intent();
		  i.setAction("preferenze");
		  
		  
		   i.putExtra("typePause", key);
		 
		  sendBroadcast(i);
		  
		  
		  
		  if(key.equals("notification_fore")){
			  // The dialog appears only when the value has just become true; switching the option
			  // off shows nothing.
			  if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notification_fore", false)){
				  
				  //mostra alert
				  AlertDialog.Builder mBuilder = new AlertDialog.Builder(SettingActivity.this);
				  mBuilder.setTitle(R.string.Noty_alert_title);
				  mBuilder.setMessage(R.string.Noty_alert_text);
				  
				  
					 mBuilder.setNegativeButton(R.string.Noty_alert_ok, new  DialogInterface.OnClickListener() {
					    	
					    	@Override
					    	public void onClick(DialogInterface dialog, int id) {
					    		
					    	}
					 });
					 // Any exception from building or showing the dialog is discarded, so the
					 // change callback never throws.
					 try
					 {
					     AlertDialog dialog = mBuilder.create();
					     dialog.show();
					 }catch (Exception e){}
			  }
		  }
	 
	 }
	 
	 
	@Override
	 public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
	  // The result of super is ignored and false is always returned below.
	  super.onPreferenceTreeClick(preferenceScreen, preference);

	  //per le sotto-schermate uso lo sfondo di quella principale
	  if(preference!=null && preference instanceof PreferenceScreen)
	              if(((PreferenceScreen)preference).getDialog()!=null)
	                ((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
	                   
	   return false;
	 }
	 
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     case android.R.id.home:
	         Intent intent = new Intent(this, MainActivity.class);
	         // CLEAR_TOP brings back an existing MainActivity instance in the task and removes the
	         // activities above it, instead of stacking a new copy on top.
	         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         startActivity(intent);
	         return true;
	     default:
	         return super.onOptionsItemSelected(item);
	     }
	 }
	 
	 
	 private void startRunnable()
	    {
		 try
		 {
			 
	 		handlerPro = new Handler();
	 		 
			    runnablePro = new Runnable() {
		            public void run() {
		            	
		            	refreshBannerAd();

		               
		                // Posting itself again after every run keeps the refresh repeating every
		                // TEMPO_REFRESH_BANNER ms until removeCallbacks is called.
		                handlerPro.postDelayed(runnablePro,TEMPO_REFRESH_BANNER);
		            }
		            
		        };
		        
		        handlerPro.postDelayed(runnablePro,TEMPO_REFRESH_BANNER);
		   
		    refreshBannerAd();	//per far partire da subito il metodo invece che dopo alcuni secondi
		 }catch(Exception e){}
	    }
	 
	 
	 private void stopRunnable()
	    {
		 try
		 {
	  // handlerPro is null if onPause runs before any startRunnable has assigned it; the catch
	  // below discards that NullPointerException.
	  handlerPro.removeCallbacks(runnablePro);
	  
		 } catch (NullPointerException e){}
	    }
	
	
	
	 private void refreshBannerAd()
	    {
       // The refresh only writes a log line.
       Log.i("admMedia", "banner visualizzato pref");
	    }

}
