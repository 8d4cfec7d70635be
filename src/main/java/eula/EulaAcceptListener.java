/*
 * Records acceptance of the license dialog by storing the app's current versionCode in the given
 * preferences, then closes the dialog.
 */
package eula;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import helper.EulaHelper;

/**
 * Stores the accepted versionCode under "eula_", so the agreement is shown again only for a new
 * version.
 */
public final class EulaAcceptListener implements DialogInterface.OnClickListener {

	public final EulaHelper eula;
	public final SharedPreferences prefs;

	public EulaAcceptListener(EulaHelper eula, SharedPreferences prefs) {

		this.eula = eula;
		this.prefs = prefs;
	}

	public final void onClick(DialogInterface dialog, int which) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("eula_", eula.getPackageInfo().versionCode);
		// commit() writes synchronously, so the code is stored before the dialog closes.
		editor.commit();

		dialog.dismiss();
	}
}
