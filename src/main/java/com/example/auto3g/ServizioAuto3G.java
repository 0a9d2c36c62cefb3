/*
 * A started service that calls Conn3GUtil.settaConnessione on or off as the screen state changes,
 * and suspends that control while Wi-Fi is connected, airplane mode is on, the Wi-Fi hotspot is up
 * or a call is in progress. onCreate builds four intent filters, reads the current exceptions into
 * the pauseBy flags, registers receivers through setSistema, sets the foreground notification and
 * stores enbabled_setting as true; onDestroy reverses these steps. schermoReceiver is registered
 * only while no pause flag is set. pauseReceiver sets and clears the flags from PAUSE and UNPAUSE
 * broadcasts and re-registers or drops it, while preferenceReceiver recomputes state when relevant
 * preferences change.
 */
package com.example.auto3g;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.auto3g.library.Conn3GUtil;
import com.auto3g.library.WifiUtil;
import com.example.auto3.util.NotificationUtil;
import com.example.auto3g.receivers.BootReceiver;
import com.example.auto3g.receivers.ScreenBroadcastReceiver;
import com.example.auto3g.receivers.WifiBroadcastReceiver;
import com.norteto.auto3g.R;

import java.lang.reflect.Method;
import java.util.List;

public class ServizioAuto3G extends Service {
	
	//key per INTENT
	public static final String PAUSE = "PAUSE";
	public static final String UNPAUSE = "unpause";
	public static final String INTENT_EXTRA_PAUSE = "typePause";
	public static final String UNPAUSE_BACK = "unpause2";
	public static final String STOP_SERVIZIO_DA_PRO = "stop.auto3g.servizio";
	
	//key per prefrence
	public static final String SHARED_PREFERENCE = "mSharedPref";
	public static final String PREF_CHANGED = "preferenze";
	public static final String STATO_APP_PREFERENCE = "statoAppPref";
	public static final int STATO_CANCEL = 0;
	public static final int STATO_SOSPESO = 3;
	
	//global
	public static final String AP_WIFI_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";

	// receiver
	BroadcastReceiver schermoReceiver = new ScreenBroadcastReceiver();
	BroadcastReceiver wifiReceiver = new WifiBroadcastReceiver();
	
	

	// check registrazione
	 static boolean screenReceiverReg = false;
	 /**
	  * These flags are static, so all instances share them and they outlive one instance. Each
	  * register method checks its flag to avoid a double registration, and the unregister methods
	  * clear the flag before unregistering.
	  */
	 static boolean pauseReceiverReg = false;
	 static boolean wifiReceiverReg = false;
	//prefReceiver
	 static boolean prefReceiverReg = false;
	// filtri per receiver
	IntentFilter filter, filterPause, filterWifi,filterPref;

	// variabili per tenere traccia degli stati di eccezione di connessione
	boolean pauseByWifi = false;
	/**
	 * Any true flag suspends screen-based switching; the flags are read from the system at
	 * creation, then updated by PAUSE and UNPAUSE broadcasts keyed by type.
	 */
	boolean pauseByAM = false;
	boolean pauseByAPWifi = false;
	boolean pauseByCall = false;
	

	@Override
	public IBinder onBind(Intent arg0) {
		Log.i("aSis", "Serv, onBind");
		// Binding is not supported; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("aSis", "Serv, onCreate");
		try {
			filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction("ACTION_LOCK");
			filter.addAction("SyncOff");
			filter.addAction("SyncOn");
			filter.addAction("3GOff");
			filter.addAction("3GOn");
			// UNPAUSE_BACK is in this filter so the broadcast sent from registerSchermoReceiver
			// reaches the schermoReceiver that was just registered.
			filter.addAction(UNPAUSE_BACK);
		} catch (Exception e) {
		}
		//filtri x servizi accessori
		try {
			filterPause = new IntentFilter();
			filterPause.addAction(PAUSE);
			filterPause.addAction(UNPAUSE);
			// STOP_SERVIZIO_DA_PRO lets a broadcast stop this service.
			filterPause.addAction(STOP_SERVIZIO_DA_PRO);
		} catch (Exception e) {
		}

		try {
			filterWifi = new IntentFilter();
			filterWifi.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filterWifi.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filterWifi.addAction(AP_WIFI_CHANGED);
			// Phone state changes go to wifiReceiver too, which is where call pauses come from.
			filterWifi.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		} catch (Exception e) {
		}
		
		try {
			filterPref = new IntentFilter();
			filterPref.addAction(PREF_CHANGED);
		} catch (Exception e) {
		}

		// Order matters: the pause flags must be computed before setSistema decides whether to
		// register schermoReceiver, and comp_mode is written before that registration.
		checkStatoSistema();
		
		//se c'è un screen locker modifico le preferenze da BootService
		checkScreenLocker();
		
		setSistema();
		
		refreshNoty();
		
		//cambio pref boot
		CambiaPreferenzeBoot(true);

	}

	//TODO il servizio per ora è sticky da rivedere 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("aSis", "Serv, onStartCommand");
		// START_STICKY makes the system recreate the service after it is killed, which runs
		// onCreate again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("aSis", "Serv, onDestroy");
		
		// Passing true skips the connection change in unRegisterSchermoReceiver, so destroying the
		// service only stops the timers and leaves the connection as it is.
		unRegisterSchermoReceiver(true);
		unRegisterWifiReceiver();
		unRegisterPrefReceiver();
		unRegisterPauseReceiver();
		
		//cambio pref boot
		CambiaPreferenzeBoot(false);
		//mi tolgo dallo stato di foreground
		stopForeground(true);
		
	}
	
	/**
	 * Controlla se è installato un locker e in caso lo gestisce
	 */
	private void checkScreenLocker() {
		boolean cLInst = false;
		String[] lockers = getResources().getStringArray(R.array.Locker);
		List<PackageInfo> appInst = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < appInst.size(); i++) {
			PackageInfo p = appInst.get(i);
			for (int z = 0; z < lockers.length; z++) {
				if (p.packageName.equals(lockers[z])) {
					// Every installed package name is compared with the Locker array; any match
					// sets comp_mode to true, and this code never sets it back to false.
					cLInst = true;
				}
			}
		}
		if (cLInst) {
			SharedPreferences preferenze = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefEditor = preferenze.edit();
			prefEditor.putBoolean("comp_mode", true);
			prefEditor.commit();
		}
	}

	private void checkStatoSistema() {
		
		SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Each check counts as enabled when its preference is missing; a disabled check forces its
		// flag to false, so that condition can never pause.
		if(preferenze.getBoolean("am_check", true)){
			pauseByAM = Settings.System.getInt(getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}else{
			pauseByAM = false;
		}
		
		if(preferenze.getBoolean("wifi_check", true)){

			pauseByWifi = WifiUtil.isWifiConnected(this);
		}else{
			pauseByWifi = false;
		}
		
		if(preferenze.getBoolean("wifiAp_check", true)){
			int WifiApState = 0;
			WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			try {
				// getWifiApState is reached by reflection because it is not part of the public
				// WifiManager API; on any failure WifiApState stays 0 and the result is compared
				// as is.
				Method method = mWifiManager.getClass().getMethod("getWifiApState");
				WifiApState = (Integer) method.invoke(mWifiManager);
				WifiApState = WifiBroadcastReceiver.fixForICS(WifiApState);
			} catch (Exception e) {
				Log.i("wifi", "exc 2");
			}
			Log.i("wifi", WifiApState + "");
			
			pauseByAPWifi = WifiApState == WifiBroadcastReceiver.EXTRA_AP_WIFI_ENABLED;
		}else{
			pauseByAPWifi = false;
		}
		
		// Call state is not polled here; the flag starts false and only a PAUSE with
		// EXTRA_CALL_MODE sets it.
		pauseByCall = false;
	}
	
	private void setSistema (){
		
		if(!pauseByAM && !pauseByWifi && !pauseByAPWifi && !pauseByCall){
			registerSchermoReceiver();
		}else{
			unRegisterSchermoReceiver(false);
		}
		
		// The other receivers are registered whatever the pause state, because they deliver the
		// broadcasts that clear the pauses.
		registerPauseReceiver();
		registerWifiReceiver();
		registerPreferenceReceiver(); 
	}
	
	/**
	 * controllo se la notifica è in foreground o meno
	 */
	private void refreshNoty() {
		
		SharedPreferences preferenze = PreferenceManager
				.getDefaultSharedPreferences(this);
		//mi ricavo la key
		boolean fore = preferenze.getBoolean("notification_fore", false);

		// notification_fore true means no foreground notification; false means startForeground
		// with id 44. If startForeground throws, the preference is set to true so later refreshes
		// skip it.
		if (fore) {
			//mi tolgo dallo stato di foreground
			stopForeground(true);
		} else {
			try {
				startForeground(44, NotificationUtil.showNotification(this));
			} catch (Exception e) {
				//se da errore imposto la preferenza per non riprovare
				SharedPreferences.Editor prefEditor = preferenze.edit();
				prefEditor.putBoolean("notification_fore", true);
				prefEditor.commit();
			}
		}
	}
	
	private void registerPauseReceiver() {
		
		if (!pauseReceiverReg) {
			registerReceiver(pauseReceiver, filterPause);
			pauseReceiverReg = true;
		}
	}
	
	private void registerWifiReceiver() {
		
		if (!wifiReceiverReg) {
			registerReceiver(wifiReceiver, filterWifi);
			wifiReceiverReg = true;
		}
	}
	
	private void registerPreferenceReceiver() {
		
		if (!prefReceiverReg) {
			registerReceiver(preferenceReceiver, filterPref);
			prefReceiverReg = true;
		}
	}

	private void registerSchermoReceiver() {
		if (!screenReceiverReg) {
			registerReceiver(schermoReceiver, filter);
				screenReceiverReg = true;
				
				//check primo tentativo rispetto al lockscreen
				boolean locked = ScreenBroadcastReceiver.isScreenLocked(this);

				if (locked) {
					Conn3GUtil.settaConnessione(false, this);
					
				} else {
					Conn3GUtil.settaConnessione(true, this);
				}

				Intent i = new Intent();
				i.setAction(UNPAUSE_BACK);
				this.sendBroadcast(i);

		}
	}
	
	private void unRegisterWifiReceiver() {
		// The flag is cleared before unregisterReceiver, so it ends up false even when the
		// unregister throws and the exception is swallowed.
		try {
			// disabilita il receiver
			
				wifiReceiverReg = false;
				this.unregisterReceiver(wifiReceiver);
			
		} catch (Exception e) {
		}
	}
	
	private void unRegisterPrefReceiver() {
		try {
			// disabilita il receiver
			
				prefReceiverReg = false;
				this.unregisterReceiver(preferenceReceiver);
			
		} catch (Exception e) {
		}
	}
	
	private void unRegisterPauseReceiver() {
		try {
			// disabilita il receiver
			
				pauseReceiverReg = false;
				this.unregisterReceiver(pauseReceiver);
			
		} catch (Exception e) {
		}
		
	}

	private void unRegisterSchermoReceiver(Boolean onDestroy) {

		// When pausing, the connection is chosen from the flags: hotspot alone gives true, a call
		// defers to call_state, and anything else gives false. For example, Wi-Fi connected plus
		// hotspot on fails the first test and, with no call, applies false.
		if (screenReceiverReg) {
			// stop timer
			ScreenBroadcastReceiver.stopScreenTimers(this);
			// setto connessione e check
			if (!onDestroy) {
				// controllo quali servizi sono attivi
				if (!pauseByWifi && !pauseByAM && pauseByAPWifi) {
					Conn3GUtil.settaConnessione(true, this);

				} else if (pauseByCall) {
					// The default "2" matches neither case, so unless call_state is 0 or 1 nothing
					// is changed during a call.
					String stato = PreferenceManager.getDefaultSharedPreferences(this).getString("call_state", "2");
					int statoInt = Integer.parseInt(stato);
					switch (statoInt) {
					// se durante le chiamate disabilito la connessione dati
					case 0:
						Conn3GUtil.settaConnessione(false, this);
						break;

					// se durante le chiamate abilito la connessione dati
					case 1:
						Conn3GUtil.settaConnessione(true, this);
						break;
					}

				} else {
					Conn3GUtil.settaConnessione(false, this);

				}

			}
		}
		// This runs even when screenReceiverReg was false; the catch absorbs the exception from
		// unregistering a receiver that is not registered.
		try {
			// disabilita il receiver
			screenReceiverReg = false;
			this.unregisterReceiver(schermoReceiver);
			Log.i("aSis", "screen reg off");
		} catch (Exception e) {
		}
	}
	
	private void CambiaPreferenzeBoot(boolean onoff) {
		
		SharedPreferences preferenze = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferenze.edit();
		// Writes the key spelled exactly "enbabled_setting": true while the service lives, false
		// after onDestroy.
		editor.putBoolean("enbabled_setting", onoff);
		editor.commit();
	}
	
	private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			//arresto serv a pagamento da dove
			if (intent.getAction().equals(STOP_SERVIZIO_DA_PRO)) {
				//stoppo il serv, i receiver vengono disabilitati in onDestroy
				Log.i("batteria", "stop ricevuto");
				// stopSelf leads to onDestroy, which unregisters all receivers; the broadcast lets
				// a resumed MainActivity repaint its state.
				ServizioAuto3G.this.stopSelf();
				context.sendBroadcast(new Intent(MainActivity.INTENT_NOTIFICATION_OFF));
			}

			if (intent.getAction().equals(PAUSE)) {

				// A type matching no case sets no flag but still unregisters schermoReceiver and
				// applies the pause-time connection choice.
				int type = intent.getIntExtra(INTENT_EXTRA_PAUSE, 0);

				switch (type) {
				case WifiBroadcastReceiver.EXTRA_WIFI_MODE:
					pauseByWifi = true;
					break;
				case BootReceiver.EXTRA_AIRPLANE_MODE:
					pauseByAM = true;
					break;
				case WifiBroadcastReceiver.EXTRA_AP_WIFI_MODE:
					pauseByAPWifi = true;
					break;
				case WifiBroadcastReceiver.EXTRA_CALL_MODE:
					pauseByCall = true;
					break;
				}
				unRegisterSchermoReceiver(false);

			}

			if (intent.getAction().equals(UNPAUSE)) {

				int type = intent.getIntExtra(INTENT_EXTRA_PAUSE, 0);
				switch (type) {
				case WifiBroadcastReceiver.EXTRA_WIFI_MODE:
					pauseByWifi = false;
					break;
				case BootReceiver.EXTRA_AIRPLANE_MODE:
					pauseByAM = false;
					break;
				case WifiBroadcastReceiver.EXTRA_AP_WIFI_MODE:
					pauseByAPWifi = false;
					break;
				case WifiBroadcastReceiver.EXTRA_CALL_MODE:
					pauseByCall = false;
					break;
				}
				// solo hotspot wifi ancora attivo: riabilito la connessione dati
				if (!pauseByWifi && !pauseByAM && pauseByAPWifi) {
					Conn3GUtil.settaConnessione(true, context);
				}
				// check per vedere se in eccezione
				if (!pauseByAM && !pauseByWifi && !pauseByAPWifi
						&& !pauseByCall) {
					// The screen receiver comes back only when every pause flag is clear, so
					// clearing one of two active pauses keeps it off.
					registerSchermoReceiver();

				}
			}
		}
	};
	
	//receiver per cambio shared
	private BroadcastReceiver preferenceReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(PREF_CHANGED)) {
				//mi ricavo la key
				String key = intent.getStringExtra(INTENT_EXTRA_PAUSE);
				
				//se è cambiata una pref desiderata controllo lo stato
				if(key.equals("wifi_check") || key.equals("wifiAp_check") || key.equals("am_check") || key.equals("charge_check")){

					// Recomputes the flags from the system, then re-runs setSistema to register or
					// drop schermoReceiver to match them.
					checkStatoSistema();
					setSistema();
					
				}
				
				if (key.equals("notification_low") || key.equals("notification_fore")) {
					// Re-applies the foreground notification choice when either notification
					// preference changes.
					refreshNoty();
				}
			}
			
			
		}
	};
}
