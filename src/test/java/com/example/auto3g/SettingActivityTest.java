/*
 * Robolectric tests for SettingActivity. They check the defaults shown on an empty store, the
 * preferenze broadcast carrying the changed key, the warning shown when the notification is
 * hidden, the two-dialog reset flow and the home button back to MainActivity. Each test builds a
 * fresh activity and reads results from the default preferences and ShadowAlertDialog.
 */
package com.example.auto3g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.norteto.auto3g.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 6 and 7: the settings screen, its broadcasts, the reset flow and up/home. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * setup runs create, start and resume, so the preference screen is inflated before
	 * findPreference is called.
	 */
	private SettingActivity apri() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private void clicca(AlertDialog dialog, int bottone) {
		dialog.getButton(bottone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void preferencesShowTheCodeDefaults() {
		SettingActivity s = apri();
		// enbabled_setting is kept by the service but is not on this screen, so the lookup gives
		// null.
		assertNull(s.findPreference("enbabled_setting"));
		for (String chiave : new String[] { "boot_setting", "wifi_check", "wifiAp_check", "am_check" }) {
			assertTrue(chiave, ((CheckBoxPreference) s.findPreference(chiave)).isChecked());
		}
		for (String chiave : new String[] { "comp_mode", "delayOn_enable", "delayOff_enable", "sync_enable",
				"notification_fore", "notification_low" }) {
			assertFalse(chiave, ((CheckBoxPreference) s.findPreference(chiave)).isChecked());
		}
		// call_state defaults to 2, which leaves data alone during calls. Times are milliseconds
		// held as strings: a 5 s on delay, a 30 s off delay, a 30 min sync interval and 1 min of
		// sync on time.
		assertEquals("2", ((ListPreference) s.findPreference("call_state")).getValue());
		assertEquals("5000", ((EditTextPreference) s.findPreference("time_delay")).getText());
		assertEquals("30000", ((EditTextPreference) s.findPreference("time_delayOff")).getText());
		assertEquals("1800000", ((EditTextPreference) s.findPreference("sync_interval")).getText());
		assertEquals("60000", ((EditTextPreference) s.findPreference("syncOn_time")).getText());
	}

	@Test
	public void changeBroadcastsItsKeyAndHidingTheNotificationWarns() {
		SettingActivity s = apri();
		((CheckBoxPreference) s.findPreference("wifi_check")).setChecked(false);
		// get(0) holds because this change is the first broadcast the application sends; the
		// changed key travels in the typePause extra.
		Intent inviato = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("preferenze", inviato.getAction());
		assertEquals("wifi_check", inviato.getStringExtra("typePause"));
		// No dialog yet, since only hiding the notification warns.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((CheckBoxPreference) s.findPreference("notification_fore")).setChecked(true);
		assertEquals(s.getString(R.string.Noty_alert_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void resetRestoresDefaultsAndReturnsToMain() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		pref.edit().putBoolean("sync_enable", true).putString("call_state", "0").commit();
		SettingActivity s = apri();
		// performClick takes the screen the preference belongs to. The first dialog asks for
		// confirmation, and its positive button writes the defaults back.
		s.findPreference("reset_pref").performClick(s.getPreferenceScreen());
		clicca(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(pref.getBoolean("sync_enable", true));
		assertEquals("2", pref.getString("call_state", null));

		// A second dialog reports the reset, and its negative button leads to MainActivity.
		AlertDialog fatto = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.alertResetDoneMessage), shadowOf(fatto).getMessage().toString());
		clicca(fatto, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeReturnsToMain() {
		SettingActivity s = apri();
		assertTrue(shadowOf(s).clickMenuItem(android.R.id.home));
		Intent main = shadowOf(s).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// CLEAR_TOP makes the return finish whatever sits above an existing MainActivity instead
		// of stacking a new one.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
