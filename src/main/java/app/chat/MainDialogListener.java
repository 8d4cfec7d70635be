/*
 * Handles dialog clicks for several screens. The action set at construction decides what the click
 * does and which activity type the context must be: quitting the main screen, saving the
 * play-engine strength, opening settings, or leaving a solo game.
 */
package app.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import net.syribex.android.skydog.MainActivity;
import net.syribex.android.skydog.R;
import net.syribex.android.skydog.SettingsActivity;
import net.syribex.android.skydog.SoloGameActivity;

public final class MainDialogListener implements DialogInterface.OnClickListener {

	public final int action;

	public final Context context;

	public MainDialogListener(Context context, int action)
	{
		this.action = action;
		this.context = context;
	}

	public final void onClick(DialogInterface dialog, int option)
	{
		switch (this.action) {
		case 0:
			((MainActivity) this.context).finish();
			break;
		case 1:
			// The choice is kept both in the static field and in preferences. A value of 0 shows
			// the weaker label, and any other value shows the stronger one.
			GameApplication.playEngine = option;
			SettingsActivity settingActivity = (SettingsActivity) this.context;	
			Context appContext = settingActivity.app.getApplicationContext();
			SharedPreferences pref = appContext.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("playEngine", option);
			editor.commit();
			TextView playEngineView = (TextView) settingActivity.findViewById(R.id.text_playengine_strength);
			playEngineView.setText(settingActivity.app.getString(
					(GameApplication.playEngine == 0) ? R.string.text_engine_dumb : R.string.text_engine_extremely_smart));
			dialog.dismiss();
			break;
		case 2:

			Intent intent = new Intent();

			intent.setClass(this.context, SettingsActivity.class);

			this.context.startActivity(intent);

			break;
		default:
			SoloGameActivity sgActivity = (SoloGameActivity) this.context;

			// Clears the application's reference only while it still points at this activity, so a
			// newer solo screen stays registered.
			if (sgActivity.app.soloGameActivity == sgActivity) {
				
				sgActivity.app.soloGameActivity = null;
			}

			sgActivity.finish();

			sgActivity.game.release();
			sgActivity.game = null;

			break;
		}
	}
}
