/*
 * Declining the license dialog finishes the activity held by EulaHelper, and nothing is stored.
 */
package eula;

import android.content.DialogInterface;

import helper.EulaHelper;

public final class EulaDeclineListener implements DialogInterface.OnClickListener {

	public final EulaHelper eula;

	public EulaDeclineListener(EulaHelper eula) {

		this.eula = eula;
	}

	public final void onClick(DialogInterface dialog, int which) {

		eula.activity.finish();
	}
}
