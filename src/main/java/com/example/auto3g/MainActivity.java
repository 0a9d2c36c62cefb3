/*
 * Drives the main screen that starts and stops ServizioAuto3G and shows whether it is running. It
 * always reads that state live from the ActivityManager list of running services.
 * checkServizioState repaints the status text and button colour from it on create, on resume and
 * whenever the INTENT_NOTIFICATION_OFF broadcast arrives. While the activity is resumed, a Handler
 * loop swaps a random promo message every 4 seconds, and an interstitial ad is loaded and shown. A
 * timestamp in shared preferences keeps interstitials at least 75 seconds apart. On Lollipop and
 * later, a root dialog is shown until a stored flag says root was obtained.
 */
package com.example.auto3g;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.norteto.auto3g.R;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Date;
import java.util.Random;

public class MainActivity extends SherlockFragmentActivity {
	// costanti
	public static final String FRAG_ROOT_TAG = "frag_root";
	/**
	 * Key under which showADInterst stores the epoch millis of the last interstitial request;
	 * interstitialDaVisual reads it back from the same preferences file.
	 */
	private static final String DATA_ULTIMA_VIS_INTERST_KEY = "lastInterstitialShow";
	// raggruppo tut i shared pref in un unico file
	private static final String PERCORSO_SHAREDPREF = "com.example.devhandle";
	/**
	 * Minimum gap in milliseconds between interstitials: after one is shown at time T, every check
	 * up to T+75000 returns false.
	 */
	private static final int TEMPO_MIN_MILLS_DA_ULTIMA_VIS_INTERST = 75000; // 75s
	//ADMEDIA
	private StartAppAd startAppAd;
	// global con altra activity
	public static final String INTENT_NOTIFICATION_OFF = "notOffAction";
	
	//receiver
	//receiver per cambio shared
	BroadcastReceiver notificationOffReceiver = new BroadcastReceiver() {
  		
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			// The service sends this broadcast when it stops itself on STOP_SERVIZIO_DA_PRO, so
  			// the button and text re-sync with the real service state; the receiver is only
  			// registered between onResume and onPause.
  			checkServizioState();
  			
  		}
  	};
	  
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("aSis", "Main, onCreate");
	   
		//admedia
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
    	// Created here and recreated in onResume or showADInterst if it is null, because
    	// loadADInterst, onPause and onBackPressed call it directly.
    	startAppAd = new StartAppAd(this);		
		
		// setta risorsa
		setContentView(R.layout.main_activity);
		StartAppAd.showSlider(this);
		// riferimento root view
		final View view = getWindow().getDecorView();

		// bottone che accende l'auto
		final Button BottoneSet = (Button) findViewById(R.id.buttonSetServizio);
		// textview che si modifica in base a se e' on o off
		final TextView TextServStatus = (TextView) findViewById(R.id.textView1);
		final Button BottonePro = (Button)findViewById(R.id.buttonPro);
		
		// controllo che il servizio non sia già partito da notifica
		checkServizioState();
		
		

		//listener click bottoni
		
		// bottone accensione / spegni servizio
		BottoneSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles based on the live service list rather than a stored flag, so a service
				// started or stopped elsewhere is still handled the right way.
				if (!isMyServiceRunning()) {
					
					attivaServizio(TextServStatus,BottoneSet,view);
				
				} else {
					disattivaServizio(TextServStatus,BottoneSet,view);
				}

			}
		});
		//bottone per info app a pagamenti
		BottonePro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
        		// Opens a fixed store listing through the market: URI scheme.
        		intent.setData(Uri.parse("market://details?id=com.devhandle.auto3gPro"));
        		startActivity(intent);
				
			}
		});
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// checkLollipopRoot runs on every start, not only at creation, so the dialog reappears
		// each time the activity becomes visible until the root_obtained flag is set.
		Log.i("aSis", "Main, onStart");
		//controllo ci sia il permesso di root per >= 5
		checkLollipopRoot();
		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("aSis", "Main, onRestart");
	}
	
	@Override
	protected void onResume() {
		//admedia
		if(startAppAd == null){
			// Recreated if missing so that loadADInterst and startAppAd.onResume below always have
			// an instance.
			startAppAd = new StartAppAd(this);
		}
		//carico inteserizle
		loadADInterst();
		//starto il messaggio runnable per cambio testo
		startRunnable();
		
		super.onResume();
		Log.i("aSis", "Main, onResume");
		startAppAd.onResume();
		// Registered here and unregistered in onPause so the two calls stay paired; the state is
		// re-checked right after, because any broadcast sent while the activity was paused was not
		// received.
		registerReceiver(notificationOffReceiver, new IntentFilter(INTENT_NOTIFICATION_OFF));
		//controllo rispetto alla barra delle notifiche
		checkServizioState();
	}
	
	@Override
	protected void onPause() {
		//fermo il runnable
		stopRunnable();
		
		// stopRunnable runs before anything else so no promo text change or banner tick fires
		// while the activity is paused.
		super.onPause();
		Log.i("aSis", "Main, onPause");
		startAppAd.onPause();
	
		//rispetto a receiver notifica
		unregisterReceiver(notificationOffReceiver);
		
	}
	
	//admedia
	public void onBackPressed() {
		// The interstitial on back is only shown once 75 seconds have passed; this path does not
		// update the stored timestamp, only showADInterst does.
		if (interstitialDaVisual()) {
			//admedia
			startAppAd.onBackPressed();
		}
		super.onBackPressed();
	}
	
	
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("aSis", "Main, onStop");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("aSis", "Main, onDestroy");
	}
	
	/**
	 * Controlla se il servizio sia o meno attivo
	 **/
	private boolean isMyServiceRunning() {
		// Scans every running service and matches ServizioAuto3G by its class name; the loop does
		// not stop early, so the result is true if any entry matches.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		boolean isServActive = false;
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (ServizioAuto3G.class.getName()
					.equals(service.service.getClassName())) {
				isServActive = true;
			}
		}
		return isServActive;
	}
	
	/**
	 * Controlla se il servizio sia on o off e imposta layout
	 **/
	private void checkServizioState() {
		// riferimento root view
		final View view = getWindow().getDecorView();
		// bottone che accende l'auto
		final Button BottoneSet = (Button) findViewById(R.id.buttonSetServizio);
		// textview che si modifica in base a se e' on o off
		final TextView TextServStatus = (TextView) findViewById(R.id.textView1);
		
		// Looks the views up again rather than using the locals from onCreate, so it can be called
		// from the receiver and from onResume.
		if (!isMyServiceRunning()) {
			// se è spento
			layoutOff(TextServStatus,BottoneSet,view);
			
		} else {
			//se acceso
			layoutOn(TextServStatus,BottoneSet,view);
		}
	}
	
	/**
	 * attiva il servizio
	 **/
	private void attivaServizio(final TextView TextServStatus, final Button BottoneSet, final View view) {
		//controllo se pro attivo
		String servicePro = "com.test.auto3gPro.ServizioAuto3GPro";
		boolean isServActive = false;
		// Uses the same scan as isMyServiceRunning but for a fixed class name. If that service is
		// running, the user must confirm in the dialog before this app's service starts; otherwise
		// it starts at once.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (servicePro
					.equals(service.service.getClassName())) {
				isServActive = true;
			}
		}
		if (isServActive) {
			// se pro attivo lancio un alert dialog
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
			mBuilder.setTitle(R.string.alertServProTitle);
			mBuilder.setMessage(R.string.alertServProMessage);

			// The negative button only dismisses the dialog; nothing is started.
			mBuilder.setNegativeButton(R.string.alertBack,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int id) {

						}
					});
			mBuilder.setPositiveButton(R.string.alertGo,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int id) {
							
							// Confirming starts this service without stopping the other one.
							attivaServizioII(TextServStatus,BottoneSet, view);

						}
					});

			AlertDialog dialog = mBuilder.create();
			dialog.show();
		} else {
			// se arrivo qua accendo servizio e disablito tasto etc.etc.
			attivaServizioII(TextServStatus,BottoneSet, view);
		}
		
	}
	
	/**
	 * attiva il servizio II
	 **/
	private void attivaServizioII(final TextView TextServStatus, final Button BottoneSet, final View view) {
		// The first start runs ServizioAuto3G.onCreate; the layout switches to "on" at once,
		// without waiting for the service to come up.
		startService(new Intent(MainActivity.this,
				ServizioAuto3G.class));

		layoutOn(TextServStatus,BottoneSet, view);
		
	}
	
	/**
	 * disattivaServizio
	 **/
	private void disattivaServizio(final TextView TextServStatus, final Button BottoneSet, final View view) {
		// Stopping runs the service's onDestroy, which unregisters its receivers and drops its
		// foreground notification.
		stopService(new Intent(MainActivity.this, ServizioAuto3G.class));

		layoutOff(TextServStatus,BottoneSet, view);
		
	}
	
	/**
	 * layoutOn
	 **/
	private void layoutOn(final TextView TextServStatus, final Button BottoneSet, final View view) {
		
		TextServStatus.setText(R.string.textview_on);
		BottoneSet.setBackgroundResource(R.drawable.green);

	}
	
	/**
	 * layoutOff
	 **/
	private void layoutOff(final TextView TextServStatus, final Button BottoneSet, final View view) {
		TextServStatus.setText(R.string.textview_off);
		BottoneSet.setBackgroundResource(R.drawable.red);
		
	}
	
	/**
	 * check della versione dell'os per rilasciare il permesso di root, 
	 * se già è stato rilasciato decido di n fare nulla
	 **/
	private void checkLollipopRoot() {
		// se non rilasciato 
		SharedPreferences pref = getSharedPreferences("pref_root", Context.MODE_PRIVATE);
		// The dialog is skipped entirely once root_obtained is true in pref_root; this class only
		// reads that flag.
		boolean bool = pref.getBoolean("root_obtained", false);
		if (!bool) {
			// se la versione è al di sopra della 21
			if (android.os.Build.VERSION.SDK_INT >=
					android.os.Build.VERSION_CODES.LOLLIPOP) {
			
				//controllo che n metta 2 frag sovrapposti
				Fragment fr = getSupportFragmentManager()
						.findFragmentByTag(FRAG_ROOT_TAG);
				// The tag lookup keeps a restored or already-showing dialog from being stacked
				// under a second copy on a repeated onStart.
				if (fr == null) {
					DialogFragment newFragment = new RootDialog();
					newFragment.show(getSupportFragmentManager(), FRAG_ROOT_TAG);
				}
			}
		}
	}
	
	
	/**
	 * Menu
	 * */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_main_menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
        // Settings returns true at once, info and battery break out to the shared return true, and
        // unknown ids go to the superclass.
        switch (item.getItemId()) {
           case R.id.settingMenu:
        	   Intent myIntent = new Intent(MainActivity.this, SettingActivity.class);
               startActivity(myIntent);
                return true;
           case R.id.infoMenu:
        	   Intent i = new Intent(MainActivity.this, InfoActivity.class);
               startActivity(i);
                break;
           case R.id.batteryInfo:
        	   // Opens the system battery usage summary screen.
        	   Intent intentBatteryUsage = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        	   startActivity(intentBatteryUsage);
              
        	  break;    
       default:
            return super.onOptionsItemSelected(item);
       }
      	return true;
    }
	
	/**
	 * Frasi messaggio che cambiano multipla
	 * */
	private void changeTextPro(){
		// Picks a uniformly random entry of the messagePro array; nextInt needs a positive bound,
		// so the array must hold at least one item.
		String[] messagePro = getResources().getStringArray(R.array.messagePro);
		
		Random r = new Random();
		
		TextView textPro = (TextView) findViewById(R.id.textPro);
		
		textPro.setText(messagePro[r.nextInt(messagePro.length)]);
	}
	
	//messaggio runnable
	
	Handler handlerPro;
	Runnable runnablePro;
	private static final int TEMPO_REFRESH_SCRITTA_PRO = 4000; //4sec
	
	/**
	 * Tick counter shared with the runnable; stopRunnable does not reset it, so counting carries
	 * across pause and resume.
	 */
	int i = 0;
	private void startRunnable(){
		try {
			// A new Handler and Runnable are built on each resume; the previous loop was removed
			// in onPause, so only one loop runs.
			handlerPro = new Handler();
			runnablePro = new Runnable() {
			    @Override
			    public void run() {
			    	changeTextPro();
			    	
			    	// Ticks that see i equal to 0, 1 or 2 only increment it; the tick that sees 3
			    	// resets it and calls showBannerAd, so the banner fires every fourth tick,
			    	// which is every 16 seconds.
			    	if(i == 3){
			    		i = 0;
			    		//admedia banner
			        	showBannerAd();
			    	}else{
			    		i++;
			    	}
			    	
			    	// Reposts itself, which makes a repeating loop until stopRunnable removes the
			    	// callbacks.
			    	handlerPro.postDelayed(runnablePro, TEMPO_REFRESH_SCRITTA_PRO); //è in millisecondi
			    	
			    }
			};
			handlerPro.postDelayed(runnablePro, TEMPO_REFRESH_SCRITTA_PRO);
		} catch (Exception e) {
		}
		
		// An immediate first update, so the text does not wait 4 seconds after resume.
		changeTextPro();
    	
    	//admedia banner
    	showBannerAd();
		
	}
	private void stopRunnable(){
		try {
			// handlerPro is null until the first startRunnable; the catch covers that case.
			handlerPro.removeCallbacks(runnablePro);
		} catch (NullPointerException e) {
			//puo andarsi.
		}
		
	}
	
	
	/**
	 * ADMEDIA
	 * */
	private void showBannerAd() {
		// banner non gestito
	}
	
	private void loadADInterst() {
		AdEventListener eventAD = new AdEventListener() {

			@Override
			public void onFailedToReceiveAd(Ad ad) {
				Log.i("admMedia", "Load ad failedToReceive");
			}

			@Override
			public void onReceiveAd(Ad ad) {
				Log.i("admMedia", "Load ad received");
				// Shows the interstitial as soon as it loads, but showADInterst still applies the
				// 75-second gap, so a loaded ad may never be shown.
				showADInterst();
				
			}
		};
		startAppAd.loadAd(eventAD);
	}
	
	private void showADInterst() {
		if (interstitialDaVisual()) {
			if(startAppAd == null){
				startAppAd = new StartAppAd(this);
			}
			
			startAppAd.showAd(new AdDisplayListener() {

				@Override
				public void adHidden(Ad ad) {
					Log.i("admMedia", "Show ad Hidden");
				}

				@Override
				public void adDisplayed(Ad ad) {
					Log.i("admMedia", "Show ad Displayed");

				}

				@Override
				public void adClicked(Ad ad) {
					Log.i("admMedia", "Show ad Clicked");
				}

				@Override
				public void adNotDisplayed(Ad ad) {
					Log.i("admMedia", "Show ad Not Displayed");
				}
			});
			
			// The timestamp is stored right after showAd is requested, whatever the listener later
			// reports about display.
			SharedPreferences prefs = this.getSharedPreferences(
					PERCORSO_SHAREDPREF, Context.MODE_PRIVATE);
			prefs.edit().putLong(DATA_ULTIMA_VIS_INTERST_KEY, new Date().getTime())
					.apply();
		}
	}
	/**
	 * controllo sulla visualizzazione dell'interstitial
	 * @return true se entro il tempo prestabilito non si e' visualizzato 
	 */
	private boolean interstitialDaVisual() {

		SharedPreferences prefs = this.getSharedPreferences(
				PERCORSO_SHAREDPREF, Context.MODE_PRIVATE);
		long lastShow = prefs.getLong(DATA_ULTIMA_VIS_INTERST_KEY, 0);
		// With no stored value, lastShow is 0, so the first check passes. For example, a last show
		// at 1000000 and now at 1080000 gives 80000 > 75000, which returns true.
		return new Date().getTime() - lastShow > TEMPO_MIN_MILLS_DA_ULTIMA_VIS_INTERST;
	}

}
