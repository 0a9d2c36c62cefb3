/*
 * Switches mobile data on or off through the platform telephony service and logs the outcome. A
 * refusal for lack of permission is caught and logged, so callers never see that exception.
 */
package com.auto3g.library;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Conn3GUtil {

	/**
	 * accende (true) o spegne (false) la connessione dati mobile
	 **/
	public static void settaConnessione(boolean attiva, Context context) {
		TelephonyManager telefono = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			telefono.setDataEnabled(attiva);
			Log.i("conn3g", "connessione dati " + attiva);
		} catch (SecurityException e) {
			// senza permesso la piattaforma rifiuta: lo segno e vado avanti
			Log.i("conn3g", "connessione dati non cambiata: " + e.getMessage());
		}
	}
}
