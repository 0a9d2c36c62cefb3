/*
 * Builds the notification for the running service. The notification_low preference picks both the
 * channel and the priority. On Android O and later a channel is created first and the builder is
 * bound to it. Below O a plain builder is used, and tapping the notification opens MainActivity
 * either way.
 */
package com.example.auto3.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.example.auto3g.MainActivity;
import com.norteto.auto3g.R;

public class NotificationUtil {

	/**
	 * Two channel ids are kept because a channel's importance cannot be changed after it is
	 * created, so low priority needs a channel of its own.
	 */
	private static final String CANALE = "auto3g";
	private static final String CANALE_BASSO = "auto3g_low";

	/**
	 * notifica del servizio attivo, a bassa priorita' se notification_low
	 **/
	public static Notification showNotification(Context context) {
		boolean bassa = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("notification_low", false);
		PendingIntent apriMain = PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), 0);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String canale = bassa ? CANALE_BASSO : CANALE;
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel that already exists leaves it as it was, so repeating this on
			// every build does no harm.
			manager.createNotificationChannel(new NotificationChannel(canale,
					context.getString(R.string.app_name), bassa ? NotificationManager.IMPORTANCE_MIN
							: NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, canale);
		} else {
			builder = new Notification.Builder(context);
		}
		// The priority set here governs only below Android O; from O onward the channel importance
		// chosen above decides.
		return builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.notification_text))
				.setContentIntent(apriMain)
				.setPriority(bassa ? Notification.PRIORITY_MIN : Notification.PRIORITY_DEFAULT)
				.build();
	}
}
