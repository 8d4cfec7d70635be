/*
 * Keeps the title and text of the license dialog with the activity that shows it, and reads that
 * activity's own package info.
 */
package helper;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Holds what the license dialog shows and the activity that shows it.
 */
public final class EulaHelper {

	public String title;
	public String licenseText;
	public final Activity activity;

	public EulaHelper(Activity activity) {

		this.activity = activity;
	}

	public final PackageInfo getPackageInfo() {

		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Returns null when the package manager does not know the activity's own package name.
			return null;
		}
	}
}
