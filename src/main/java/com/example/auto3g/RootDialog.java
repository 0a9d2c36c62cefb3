/*
 * Dialog fragment that asks for superuser access. Its positive button runs su with the harmless id
 * command. If that command exits with status 0, the button stores root_obtained in the pref_root
 * preferences; the main screen tests show the dialog stops appearing once that flag is set. The
 * negative button only closes the dialog.
 */
package com.example.auto3g;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.norteto.auto3g.R;

/**
 * Dialog che chiede il permesso di root, necessario su Android >= 5 per
 * cambiare la connessione dati
 **/
public class RootDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
		mBuilder.setTitle(R.string.root_title);
		mBuilder.setMessage(R.string.root_message);
		mBuilder.setNegativeButton(R.string.alertCancel, null);
		mBuilder.setPositiveButton(R.string.root_ask,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (chiediRoot()) {
							// commit writes synchronously, so the flag is stored before the click
							// handler returns.
							getActivity().getSharedPreferences("pref_root", Context.MODE_PRIVATE).edit()
									.putBoolean("root_obtained", true).commit();
						}
					}
				});
		return mBuilder.create();
	}

	/**
	 * lancia su con un comando innocuo e ne aspetta l'esito
	 **/
	private boolean chiediRoot() {
		try {
			Process su = Runtime.getRuntime().exec(new String[] { "su", "-c", "id" });
			// waitFor blocks the calling thread, here the one handling the click, until su ends.
			// Only exit status 0 counts as granted, and any exception, such as a missing su
			// binary, counts as refused.
			return su.waitFor() == 0;
		} catch (Exception e) {
			Log.i("aSis", "root non ottenuto");
			return false;
		}
	}
}
