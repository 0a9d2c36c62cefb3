/*
 * Robolectric tests for ServizioAuto3G. Each test starts the service through a ServiceController
 * and feeds it broadcasts: screen, user present, wifi, hotspot, call state, airplane mode, boot
 * and preference changes. It then checks mobile data on the shadow TelephonyManager, the alarms on
 * the shadow AlarmManager and the broadcasts the service sent. The lock state is set through the
 * keyguard shadow. Default preferences and application shadows are shared state, so each test
 * writes what it needs before avvia.
 */
package com.example.auto3g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 9 to 17: the service, its receivers and timers, BootReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ServizioAuto3GTest {

	private Application app;
	private SharedPreferences pref;
	private TelephonyManager telefono;
	private ShadowAlarmManager allarmi;
	private ServiceController<ServizioAuto3G> servizio;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		telefono = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		allarmi = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * A test that already destroyed the service sets the field to null, so it is not destroyed
	 * twice.
	 */
	@After
	public void tearDown() {
		if (servizio != null) {
			servizio.destroy();
		}
	}

	/**
	 * The shadow's restricted input mode is what KeyguardManager reports to the service, so true
	 * reads as locked.
	 */
	private void bloccato(boolean locked) {
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
				.setinRestrictedInputMode(locked);
	}

	private ServizioAuto3G avvia() {
		// The service is created and then given one start command, with flags 0 and start id 1, as
		// a first start would be delivered; idle runs whatever it posted.
		servizio = Robolectric.buildService(ServizioAuto3G.class).create().startCommand(0, 1);
		idle();
		return servizio.get();
	}

	private void invia(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	private void invia(String action) {
		invia(new Intent(action));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends a wifi network-state broadcast whose NetworkInfo carries the given state.
	 */
	private void wifi(NetworkInfo.State stato) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, 1, 0, true, stato);
		invia(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
	}

	private void chiamata(String stato) {
		invia(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, stato));
	}

	/**
	 * Collects the actions of every broadcast sent from the application so far, in order,
	 * including those the test sent itself.
	 */
	private List<String> azioni() {
		List<String> azioni = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			azioni.add(i.getAction());
		}
		return azioni;
	}

	/** Finds the pending alarm whose broadcast has the given action. */
	private ScheduledAlarm allarme(String action) {
		for (ScheduledAlarm a : allarmi.getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		// A null result means no alarm with that action is pending, which tests use to show an
		// alarm was cancelled.
		return null;
	}

	/**
	 * Alarms never fire by themselves here, so the PendingIntent is sent directly. A missing alarm
	 * gives a NullPointerException.
	 */
	private void scatta(String action) throws Exception {
		allarme(action).operation.send();
		idle();
	}

	@Test
	public void createdSetsDataByLockStateAndRunsInForeground() {
		bloccato(false);
		// Data starts off, so the check proves the service turned it on for an unlocked phone.
		telefono.setDataEnabled(false);
		ServizioAuto3G s = avvia();
		assertTrue(telefono.isDataEnabled());
		assertTrue(pref.getBoolean("enbabled_setting", false));
		assertFalse(pref.getBoolean("comp_mode", false));

		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals(44, shadowOf(s).getLastForegroundNotificationId());
		assertEquals("The service is active", shadowOf(n).getContentText());
		assertEquals(Notification.PRIORITY_DEFAULT, n.priority);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

		// After destroy, enbabled_setting is false and foreground has ended. Locking and screen
		// off afterwards must not turn data off, which shows the receivers were unregistered.
		servizio.destroy();
		servizio = null;
		assertFalse(pref.getBoolean("enbabled_setting", true));
		assertTrue(shadowOf(s).isForegroundStopped());
		bloccato(true);
		invia(Intent.ACTION_SCREEN_OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue("receivers are gone after stop", telefono.isDataEnabled());
	}

	/**
	 * With the locker package installed, the service sets comp_mode. A dark screen then counts as
	 * locked even though the keyguard reads unlocked, and screen on restores data.
	 */
	@Test
	public void knownLockerSetsCompModeWhereScreenOffCountsAsLocked() {
		PackageInfo locker = new PackageInfo();
		locker.packageName = "com.teslacoilsw.widgetlocker";
		shadowOf(app.getPackageManager()).installPackage(locker);
		bloccato(false);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		telefono.setDataEnabled(true);
		avvia();
		assertTrue(pref.getBoolean("comp_mode", false));
		assertFalse(telefono.isDataEnabled());
		invia(Intent.ACTION_SCREEN_ON);
		assertTrue(telefono.isDataEnabled());
	}

	@Test
	public void notificationFollowsLowAndForePreferences() {
		// notification_low gives minimum priority, and the service still stays in the foreground.
		pref.edit().putBoolean("notification_low", true).commit();
		ServizioAuto3G s = avvia();
		assertEquals(Notification.PRIORITY_MIN, shadowOf(s).getLastForegroundNotification().priority);
		assertFalse(shadowOf(s).isForegroundStopped());

		pref.edit().putBoolean("notification_fore", true).commit();
		// Setting notification_fore takes effect once the change broadcast carries its key; the
		// service then leaves the foreground.
		invia(new Intent(ServizioAuto3G.PREF_CHANGED).putExtra(ServizioAuto3G.INTENT_EXTRA_PAUSE, "notification_fore"));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void lockTurnsDataOffAndUnlockTurnsItOn() {
		bloccato(false);
		avvia();
		invia(Intent.ACTION_SCREEN_OFF);
		invia(Intent.ACTION_SCREEN_ON);
		// Screen off and on while unlocked must leave data on, even after six seconds of fake
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue("screen back on before the keyguard", telefono.isDataEnabled());

		bloccato(true);
		invia(Intent.ACTION_SCREEN_OFF);
		// 200 ms of fake time is enough for the service to send ACTION_LOCK and 3GOff and turn
		// data off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(azioni().contains("ACTION_LOCK"));
		assertTrue(azioni().contains("3GOff"));
		assertFalse(telefono.isDataEnabled());
		// Screen on while the keyguard is still up keeps data off; screen on after unlocking sends
		// 3GOn and restores data.
		invia(Intent.ACTION_SCREEN_ON);
		assertFalse("keyguard still up", telefono.isDataEnabled());

		bloccato(false);
		invia(Intent.ACTION_SCREEN_ON);
		assertTrue(azioni().contains("3GOn"));
		assertTrue(telefono.isDataEnabled());
	}

	/**
	 * Delays are stored as strings of milliseconds. Locking schedules a 3GOff wake-up alarm about
	 * 45000 ms after screen off, within 300 ms because locking is handled after a short delay, and
	 * data stays on until it fires. Unlocking schedules 3GOn exactly 7000 ms later.
	 */
	@Test
	public void delaysSetAlarmsAtTheStoredTimes() throws Exception {
		pref.edit().putBoolean("delayOff_enable", true).putString("time_delayOff", "45000")
				.putBoolean("delayOn_enable", true).putString("time_delay", "7000").commit();
		bloccato(false);
		avvia();

		bloccato(true);
		long adesso = android.os.SystemClock.elapsedRealtime();
		invia(Intent.ACTION_SCREEN_OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue("data stays on until the alarm", telefono.isDataEnabled());
		ScheduledAlarm off = allarme("3GOff");
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, off.type);
		assertEquals(adesso + 45000, off.triggerAtTime, 300);
		scatta("3GOff");
		assertFalse(telefono.isDataEnabled());

		bloccato(false);
		adesso = android.os.SystemClock.elapsedRealtime();
		invia(Intent.ACTION_USER_PRESENT);
		assertFalse(telefono.isDataEnabled());
		assertEquals(adesso + 7000, allarme("3GOn").triggerAtTime);
		scatta("3GOn");
		assertTrue(telefono.isDataEnabled());
	}

	/**
	 * Starting locked turns data off and schedules SyncOff one interval ahead. It repeats every
	 * sync_interval plus syncOn_time: 600000 + 30000 = 630000 ms. Firing SyncOff turns data on and
	 * schedules SyncOn 30000 ms ahead, and SyncOn turns data off again. Unlocking cancels the
	 * repeating alarm.
	 */
	@Test
	public void syncWhileLockedTurnsDataOnThenOff() throws Exception {
		pref.edit().putBoolean("sync_enable", true).putString("sync_interval", "600000")
				.putString("syncOn_time", "30000").commit();
		bloccato(true);
		long adesso = android.os.SystemClock.elapsedRealtime();
		avvia();
		assertFalse(telefono.isDataEnabled());
		ScheduledAlarm syncOff = allarme("SyncOff");
		assertEquals(adesso + 600000, syncOff.triggerAtTime);
		assertEquals(630000, syncOff.interval);

		scatta("SyncOff");
		assertTrue(telefono.isDataEnabled());
		assertEquals(android.os.SystemClock.elapsedRealtime() + 30000, allarme("SyncOn").triggerAtTime);
		scatta("SyncOn");
		assertFalse(telefono.isDataEnabled());

		bloccato(false);
		invia(Intent.ACTION_USER_PRESENT);
		assertNull("unlock stops the sync", allarme("SyncOff"));
	}

	/**
	 * Wifi and a ringing call each hold a pause, and screen events are ignored while any pause
	 * holds. Data returns only after the wifi disconnect and the idle call state have both
	 * released theirs.
	 */
	@Test
	public void wifiPausesScreenHandlingUntilAllPausesAreReleased() {
		bloccato(false);
		avvia();
		wifi(NetworkInfo.State.CONNECTED);
		assertFalse(telefono.isDataEnabled());
		invia(Intent.ACTION_USER_PRESENT);
		assertFalse("screen events are ignored in pause", telefono.isDataEnabled());

		chiamata(TelephonyManager.EXTRA_STATE_RINGING);
		wifi(NetworkInfo.State.DISCONNECTED);
		assertFalse("the call still holds", telefono.isDataEnabled());
		chiamata(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(telefono.isDataEnabled());
	}

	/**
	 * With wifi_check false, a wifi broadcast changes nothing. Turning the check on acts only when
	 * the change broadcast arrives, and the service then reads current wifi from the connectivity
	 * service, which is why that shadow is set first.
	 */
	@Test
	public void wifiCheckOffIgnoresWifiUntilTheSettingReachesTheService() {
		pref.edit().putBoolean("wifi_check", false).commit();
		bloccato(false);
		avvia();
		wifi(NetworkInfo.State.CONNECTED);
		assertTrue(telefono.isDataEnabled());

		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI,
						ShadowNetworkInfo.newInstance(null, 1, 0, true, NetworkInfo.State.CONNECTED));
		pref.edit().putBoolean("wifi_check", true).commit();
		invia(new Intent(ServizioAuto3G.PREF_CHANGED).putExtra(ServizioAuto3G.INTENT_EXTRA_PAUSE, "wifi_check"));
		assertFalse(telefono.isDataEnabled());
	}

	@Test
	public void hotspotPauseKeepsDataOn() {
		bloccato(true);
		avvia();
		// While the hotspot state is on, data stays on though the phone is locked. The other state
		// ends the pause, and so does turning wifiAp_check off.
		invia(new Intent(ServizioAuto3G.AP_WIFI_CHANGED).putExtra("wifi_state", 13));
		assertTrue(telefono.isDataEnabled());
		invia(new Intent(ServizioAuto3G.AP_WIFI_CHANGED).putExtra("wifi_state", 11));
		assertFalse("locked again after the hotspot", telefono.isDataEnabled());

		invia(new Intent(ServizioAuto3G.AP_WIFI_CHANGED).putExtra("wifi_state", 13));
		pref.edit().putBoolean("wifiAp_check", false).commit();
		invia(new Intent(ServizioAuto3G.PREF_CHANGED).putExtra(ServizioAuto3G.INTENT_EXTRA_PAUSE, "wifiAp_check"));
		assertFalse("hotspot check turned off: locked again", telefono.isDataEnabled());
	}

	@Test
	public void callStateDecidesDataDuringACall() {
		bloccato(false);
		avvia();
		// call_state 0 turns data off during a call, 1 turns it on and 2 leaves it as it was. When
		// the call ends, the lock state decides again.
		pref.edit().putString("call_state", "0").commit();
		chiamata(TelephonyManager.EXTRA_STATE_RINGING);
		assertFalse(telefono.isDataEnabled());
		chiamata(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(telefono.isDataEnabled());

		bloccato(true);
		pref.edit().putString("call_state", "1").commit();
		chiamata(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertTrue(telefono.isDataEnabled());
		chiamata(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(telefono.isDataEnabled());

		pref.edit().putString("call_state", "2").commit();
		chiamata(TelephonyManager.EXTRA_STATE_RINGING);
		assertFalse("left as it was", telefono.isDataEnabled());
	}

	@Test
	public void airplaneModePausesThroughBootReceiver() {
		bloccato(false);
		avvia();
		// The setting is written before each airplane broadcast, so that what Settings reports
		// matches the extra.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		invia(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		assertFalse(telefono.isDataEnabled());
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		invia(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
		assertTrue(telefono.isDataEnabled());
	}

	@Test
	public void stopFromProStopsTheServiceAndTellsTheMainScreen() {
		ServizioAuto3G s = avvia();
		// A stop request from the Pro app makes the service stop itself and send
		// INTENT_NOTIFICATION_OFF so the main screen shows off.
		invia(ServizioAuto3G.STOP_SERVIZIO_DA_PRO);
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertTrue(azioni().contains(MainActivity.INTENT_NOTIFICATION_OFF));
	}

	@Test
	public void bootStartsTheServiceOnlyWhenAllowed() {
		// Boot starts the service only when both enbabled_setting and boot_setting are true; an
		// empty store starts nothing.
		invia(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(app).getNextStartedService());

		pref.edit().putBoolean("enbabled_setting", true).putBoolean("boot_setting", false).commit();
		invia(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(app).getNextStartedService());

		pref.edit().putBoolean("boot_setting", true).commit();
		invia(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(ServizioAuto3G.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void preferencesAreHandedToTheProApp() {
		pref.edit().putBoolean("enbabled_setting", true).putBoolean("notification_check", true)
				.putBoolean("sync_enable", true).putString("call_state", "1").commit();
		// The service answers with one prefForPro broadcast per forwarded setting, with key and
		// value as strings, and sends endPrefForPro last. Of the four keys set, only sync_enable
		// and call_state are forwarded.
		invia("send.auto3g.preference");
		List<Intent> inviati = shadowOf(app).getBroadcastIntents();
		List<String> chiavi = new ArrayList<String>();
		for (Intent i : inviati) {
			if ("prefForPro".equals(i.getAction())) {
				chiavi.add(i.getStringExtra("key") + "=" + i.getStringExtra("value"));
			}
		}
		assertEquals(2, chiavi.size());
		assertTrue(chiavi.contains("sync_enable=true"));
		assertTrue(chiavi.contains("call_state=1"));
		assertEquals("endPrefForPro", inviati.get(inviati.size() - 1).getAction());
	}
}
