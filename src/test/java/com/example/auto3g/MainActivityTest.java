/*
 * Robolectric tests that launch MainActivity from its launcher intent. They check the on/off label
 * and button colour, the start and stop of ServizioAuto3G, the confirmation shown while the Pro
 * service runs, the menu targets, the root dialog across launches and the interstitial throttle.
 * Running services are faked through the shadow ActivityManager and dialogs are reached through
 * ShadowAlertDialog. The main looper is drained after each action so that posted work and
 * broadcasts land before the asserts.
 */
package com.example.auto3g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.norteto.auto3g.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/** Jobs 1 to 5, 8 and 18: the main screen, its menu, the root dialog, the info screen and the ads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * setup runs create, start and resume with the real launcher intent. Draining the looper then
	 * lets work posted during launch, such as dialogs and timers, run before the caller looks.
	 */
	private ActivityController<MainActivity> lancia() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * The root flag is written before launch, so the root dialog is not shown over the screen and
	 * the tests' later dialogs are the latest ones.
	 */
	private MainActivity lanciaConRoot() {
		app.getSharedPreferences("pref_root", 0).edit().putBoolean("root_obtained", true).commit();
		return lancia().get();
	}

	/**
	 * Replaces the shadow's running-service list with one entry per class name. Called with no
	 * arguments it empties the list, which is how a test makes a service look stopped.
	 */
	private void serviziAttivi(String... classi) {
		ActivityManager.RunningServiceInfo[] info = new ActivityManager.RunningServiceInfo[classi.length];
		for (int i = 0; i < classi.length; i++) {
			info[i] = new ActivityManager.RunningServiceInfo();
			info[i].service = new ComponentName(app, classi[i]);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
	}

	private String stato(MainActivity a) {
		return ((TextView) a.findViewById(R.id.textView1)).getText().toString();
	}

	/**
	 * Returns the resource id the button background was inflated from, so red and green can be
	 * compared by id.
	 */
	private int sfondo(MainActivity a) {
		return shadowOf(((Button) a.findViewById(R.id.buttonSetServizio)).getBackground()).getCreatedFromResId();
	}

	/**
	 * Clicks a dialog button and then drains the looper, so that work posted by the click handler
	 * finishes before the asserts.
	 */
	private void clicca(AlertDialog dialog, int bottone) {
		dialog.getButton(bottone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherOpensOffStateAndProMessagesRotate() {
		MainActivity a = lanciaConRoot();
		assertEquals(a.getString(R.string.textview_off), stato(a));
		assertEquals(R.drawable.red, sfondo(a));

		TextView textPro = (TextView) a.findViewById(R.id.textPro);
		textPro.setText("");
		// The rotating text is cleared first. The check then proves a message from messagePro was
		// written back within four seconds of fake time, not left over from launch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(Arrays.asList(a.getResources().getStringArray(R.array.messagePro))
				.contains(textPro.getText().toString()));
	}

	@Test
	public void buttonStartsAndStopsTheService() {
		MainActivity a = lanciaConRoot();
		a.findViewById(R.id.buttonSetServizio).performClick();
		assertEquals(ServizioAuto3G.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(a.getString(R.string.textview_on), stato(a));
		assertEquals(R.drawable.green, sfondo(a));

		// The activity reads the running-service list to choose between stop and start, so the
		// service is listed as running before the second click.
		serviziAttivi(ServizioAuto3G.class.getName());
		a.findViewById(R.id.buttonSetServizio).performClick();
		assertEquals(ServizioAuto3G.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(a.getString(R.string.textview_off), stato(a));
		assertEquals(R.drawable.red, sfondo(a));
	}

	@Test
	public void runningProServiceAsksFirst() {
		// A running Pro service makes the button ask first. Cancelling starts nothing and keeps
		// the off state; confirming starts the service and shows on.
		serviziAttivi("com.test.auto3gPro.ServizioAuto3GPro");
		MainActivity a = lanciaConRoot();
		a.findViewById(R.id.buttonSetServizio).performClick();
		clicca(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(a.getString(R.string.textview_off), stato(a));

		a.findViewById(R.id.buttonSetServizio).performClick();
		clicca(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNotNull(shadowOf(app).getNextStartedService());
		assertEquals(a.getString(R.string.textview_on), stato(a));
	}

	@Test
	public void serviceStateFromOutsideIsShown() {
		serviziAttivi(ServizioAuto3G.class.getName());
		MainActivity a = lanciaConRoot();
		assertEquals(a.getString(R.string.textview_on), stato(a));

		// The service is removed from the running list before the off broadcast, and the label
		// must read off once the looper delivers it.
		serviziAttivi();
		app.sendBroadcast(new Intent(MainActivity.INTENT_NOTIFICATION_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.textview_off), stato(a));
	}

	@Test
	public void proButtonAndMenuOpenTheirScreens() {
		MainActivity a = lanciaConRoot();
		a.findViewById(R.id.buttonPro).performClick();
		Intent pro = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pro.getAction());
		// The Pro button opens the Play Store listing through a market URI.
		assertEquals("market://details?id=com.devhandle.auto3gPro", pro.getDataString());

		assertTrue(shadowOf(a).clickMenuItem(R.id.settingMenu));
		assertEquals(SettingActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(a).clickMenuItem(R.id.batteryInfo));
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(a).getNextStartedActivity().getAction());

		assertTrue(shadowOf(a).clickMenuItem(R.id.infoMenu));
		Intent info = shadowOf(a).getNextStartedActivity();
		// Robolectric only records started activities, so the info intent is launched by hand; the
		// expected text is the app name, a space and the test build's version name.
		InfoActivity i = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
		assertEquals("Auto3G 1.0", ((TextView) i.findViewById(R.id.textVersione)).getText().toString());
	}

	@Test
	public void rootDialogShowsUntilRootIsGranted() {
		SharedPreferences root = app.getSharedPreferences("pref_root", 0);
		ActivityController<MainActivity> controller = lancia();
		assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(MainActivity.FRAG_ROOT_TAG));
		clicca(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(root.contains("root_obtained"));

		// The activity is torn down and launched fresh, so the next check sees what a new launch
		// does with the stored flag.
		controller.pause().stop().destroy();
		controller = lancia();
		assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(MainActivity.FRAG_ROOT_TAG));
		clicca(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(root.getBoolean("root_obtained", false));

		controller.pause().stop().destroy();
		MainActivity a = lancia().get();
		assertNull(a.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAG_ROOT_TAG));
	}

	/**
	 * The first launch stores a positive lastInterstitialShow time. When that time is set back 70
	 * s, a resume must leave it alone. When it is set back 80 s, a resume must store a new time no
	 * earlier than the first, so the gap that allows another interstitial lies between 70 and 80
	 * s.
	 */
	@Test
	public void interstitialAtMostOnceIn75Seconds() {
		SharedPreferences ad = app.getSharedPreferences("com.example.devhandle", Context.MODE_PRIVATE);
		ActivityController<MainActivity> controller = lancia();
		long prima = ad.getLong("lastInterstitialShow", 0);
		assertTrue(prima > 0);

		ad.edit().putLong("lastInterstitialShow", prima - 70000).commit();
		controller.pause().resume();
		assertEquals(prima - 70000, ad.getLong("lastInterstitialShow", 0));

		ad.edit().putLong("lastInterstitialShow", prima - 80000).commit();
		controller.pause().resume();
		assertTrue(ad.getLong("lastInterstitialShow", 0) >= prima);
	}
}
