/*
 * Routes list-item clicks from either the main menu or the online-games menu, depending on the
 * action set at construction. Main-menu rows are matched by their title text against localized
 * labels, and each label starts a different screen. The online menu instead uses the row position
 * to open a ranking page in the browser.
 */
package app.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Locale;

import net.syribex.android.skydog.LoginActivity;
import net.syribex.android.skydog.MainActivity;
import net.syribex.android.skydog.NetGameMenuActivity;
import net.syribex.android.skydog.R;
import net.syribex.android.skydog.SettingsActivity;
import net.syribex.android.skydog.SoloGameActivity;
import net.syribex.android.skydog.TestingActivity;
import net.syribex.android.skydog.WebPageActivity;

public final class MenuItemClickListener implements AdapterView.OnItemClickListener
{
	public final Activity activity;
	public final int action;

	public MenuItemClickListener(Activity activity, int action)
	{
		this.action = action;
		this.activity = activity;
	}

	public final void onItemClick(AdapterView<?> parent, View v, int pos,
		long id)
	{
		switch (this.action) {
		case 0:
			// The label is read from the row's title view, so every row must use a layout that
			// contains R.id.title.
			String label = ((TextView) ((ViewGroup) v).findViewById(
				R.id.title)).getText().toString();

			MainActivity curActivity = (MainActivity) this.activity;

			Intent intent = null;

			// A solo game is created and dealt before its screen opens. The saved rule switches
			// are then copied into the array that the game's state reads.
			if (label.equals(curActivity.getString(R.string.label_solo_9x))) {
	
				GameApplication app = curActivity.app;
				app.currentGame = new SoloGame(app);
				((SoloGame) curActivity.app.currentGame).deal();
				System.arraycopy(GameApplication.soloGameRuleOptions, 0,
						((SoloGame) curActivity.app.currentGame).ruleOptions, 0, 9);		
				intent = new Intent();
				intent.setClass(curActivity, SoloGameActivity.class);
			} else if (label.equals(curActivity.getString(R.string.label_testing))) {
				
				intent = new Intent();
				intent.setClass(curActivity, TestingActivity.class);
			} else if (label.equals(curActivity.getString(R.string.label_connect))) {
				
				// Both online entries check the network flag first and show an error dialog
				// instead of starting a screen.
				if (!GameApplication.networkAccessFlag) {
					
					GameApplication.showNetworkErrorDialog(curActivity);
					
					return ;
				}
				
				intent = new Intent();
				intent.setClass(curActivity, LoginActivity.class);
			} else if (label.equals(curActivity.getString(R.string.label_squaply))) {

				if (!GameApplication.networkAccessFlag) {
					
					GameApplication.showNetworkErrorDialog(curActivity);
					
					return;
				}
				
				intent = new Intent();
				intent.setClass(curActivity, NetGameMenuActivity.class);
			} else if (label.equals(curActivity.getString(R.string.label_setting))) {
				
				intent = new Intent();
				intent.setClass(curActivity, SettingsActivity.class);
			} else if (label.equals(curActivity.getString(R.string.label_how_to_play_in_game))) {

				intent = new Intent();
				intent.setClass(curActivity, WebPageActivity.class);
				
				String helpPage =  "file:///android_asset/skydog-howto.html";

				// Devices whose default language is Chinese get the translated help page; all
				// others get the default page.
				if (Locale.getDefault().getLanguage().equals("zh"))
				{
					helpPage = "file:///android_asset/skydog-howto_zh.html";
				}
				
				intent.putExtra("URL", helpPage);
			} else if (label.equals(curActivity.getString(R.string.label_exit))) {
				
				// Finishes the menu, then ends the whole process.
				curActivity.finish();
				System.exit(0);
				
				return;
			}
			else
			{
				// A title that matches no label does nothing.
				return;
			}

			curActivity.startActivity(intent);
			break;

		default:
			NetGameMenuActivity context = (NetGameMenuActivity) this.activity;

			// Row 0 opens the ranking view with a monthly-record option, and row 1 opens the same
			// view without it. Other rows do nothing.
			switch (pos)
			{
			case 0:
				intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://servlet.cardserver.example/get-ranking.jsp?game_type=18&query_mode=top&monthly_rec=Y"));

				break;
			case 1:
				intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://servlet.cardserver.example/get-ranking.jsp?game_type=18&query_mode=top"));

				break;
			default:
				return;
			}

			context.startActivity(intent);
			break;
		}
	}
}
