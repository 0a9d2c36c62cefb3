/*
 * Shows the app name followed by the installed version name, which is read from the package
 * manager.
 */
package com.example.auto3g;

import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.norteto.auto3g.R;

public class InfoActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);

		// If the package lookup fails, the version stays empty and the text is just the name plus
		// a trailing space.
		String versione = "";
		try {
			versione = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
		}
		TextView textVersione = (TextView) findViewById(R.id.textVersione);
		textVersione.setText(getString(R.string.app_name) + " " + versione);
	}
}
