/*
 * Runs the settings screen over static GameApplication flags. onCreate shows each flag's value in
 * a checkbox and an On/Off label, and registers the activity as click listener for both each
 * setting's row box and its checkbox. A row click is forwarded as a click on its checkbox, and the
 * checkbox branch copies the new checked state into the static flag, saves it with savePreference
 * and refreshes the label. The robot-level row opens a single-choice dialog. The game-rule row
 * opens a nine-checkbox dialog whose OK writes the solo rule options, saves them and copies them
 * into the current game.
 */
package net.syribex.android.skydog;

import app.chat.GameApplication;
import app.chat.GamePlayer;
import app.chat.MainDialogListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class SettingsActivity extends Activity 
		  implements View.OnClickListener {

	/**
	 * Set in onCreate; onClick later uses it for strings and the current game.
	 */
	public GameApplication app = null;
	
	/**
	 * Built on the first rule-row click and set to null on OK, so the next click builds a fresh
	 * one.
	 */
	public Dialog ruleDialog = null;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
			
		app = (GameApplication) getApplicationContext();
		
		setContentView(R.layout.settings);
		
		// The settings title is hidden unless the running package is the one this class is
		// declared in.
		if (!getApplicationContext().getPackageName().equals("net.syribex.android.skydog")) {
			findViewById(R.id.text_settings_title).setVisibility(View.GONE);
		} else {
			findViewById(R.id.text_settings_title).setVisibility(View.VISIBLE);
		}
		
		// A playEngine of 0 shows the dumb label; any other value shows the extremely smart one.
		findViewById(R.id.box_settings_playengine).setOnClickListener(this);
		((TextView) findViewById(R.id.text_playengine_strength)).
				setText(GameApplication.playEngine == 0 ?
						app.getString(R.string.text_engine_dumb) : app.getString(R.string.text_engine_extremely_smart));
		
		findViewById(R.id.box_game_rule).setOnClickListener(this);
		
		((CheckBox) findViewById(R.id.checkbox_allow_network_access)).setChecked(GameApplication.networkAccessFlag);
		((TextView) findViewById(R.id.text_networkaccess_value)).
				setText(GameApplication.networkAccessFlag ? 
						R.string.text_value_on : R.string.text_value_off);
		// Both the row box and the checkbox report here. A row tap calls performClick on the
		// checkbox, which toggles it before its listener runs, so the checkbox branch always reads
		// the state after the change.
		findViewById(R.id.box_networkaccess).setOnClickListener(this);
		findViewById(R.id.checkbox_allow_network_access).setOnClickListener(this);

		((CheckBox) findViewById(R.id.checkbox_save_password)).setChecked(GameApplication.savePasswordFlag);
		((TextView) findViewById(R.id.text_savepassword_value)).
				setText(GameApplication.savePasswordFlag ? 
						R.string.text_value_on : R.string.text_value_off);
		findViewById(R.id.box_savepassword).setOnClickListener(this);
		findViewById(R.id.checkbox_save_password).setOnClickListener(this);

		((CheckBox) findViewById(R.id.checkbox_chat_system_msg)).setChecked(GameApplication.chatSystemMsgFlag);
		((TextView) findViewById(R.id.text_chat_system_msg_value)).
				setText(GameApplication.chatSystemMsgFlag ? 
						getString(R.string.text_value_on) : getString(R.string.text_value_off));
		findViewById(R.id.box_chat_system_msg).setOnClickListener(this);
		findViewById(R.id.checkbox_chat_system_msg).setOnClickListener(this);

		((CheckBox) findViewById(R.id.checkbox_screen_always_on)).setChecked(GameApplication.screenAlwaysOnFlag);
		((TextView) findViewById(R.id.text_screen_always_on_value)).
				setText(GameApplication.screenAlwaysOnFlag ? 
						R.string.text_value_on : R.string.text_value_off);
		findViewById(R.id.box_screen_always_on).setOnClickListener(this);
		findViewById(R.id.checkbox_screen_always_on).setOnClickListener(this);
		
		((CheckBox) findViewById(R.id.checkbox_sound_on)).setChecked(GameApplication.soundOnFlag);
		((TextView) findViewById(R.id.text_sound_on_value)).
				setText(GameApplication.soundOnFlag ? 
						R.string.text_value_on : R.string.text_value_off);
		findViewById(R.id.box_sound_on).setOnClickListener(this);
		findViewById(R.id.checkbox_sound_on).setOnClickListener(this);

		((CheckBox) findViewById(R.id.checkbox_tile_mark)).setChecked(GameApplication.tileMarkFlag);
		((TextView) findViewById(R.id.text_tile_mark_value)).
				setText(GameApplication.tileMarkFlag ? 
						R.string.text_value_on : R.string.text_value_off);
		findViewById(R.id.box_tile_mark).setOnClickListener(this);
		findViewById(R.id.checkbox_tile_mark).setOnClickListener(this);

		((CheckBox) findViewById(R.id.checkbox_fling_flag)).setChecked(GameApplication.flingFlag);
		((TextView) findViewById(R.id.text_fling_value)).
				setText(GameApplication.flingFlag ? 
						getString(R.string.text_value_on) : getString(R.string.text_value_off));
		findViewById(R.id.box_fling).setOnClickListener(this);
		findViewById(R.id.checkbox_fling_flag).setOnClickListener(this);
	}

	public void onClick(View v) {
		
		// Each branch compares v against a view looked up at click time; the first match wins and
		// only one branch runs per click.
		if (v == findViewById(R.id.box_settings_playengine)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setTitle("Select the robot level");
			// The pre-selected item is playEngine's value, index 0 for dumb and 1 for extremely
			// smart; MainDialogListener with mode 1 receives the choice.
			builder.setSingleChoiceItems(new CharSequence[] {
					app.getString(R.string.text_engine_dumb), 
					app.getString(R.string.text_engine_extremely_smart)}, 
					GameApplication.playEngine, 
					new MainDialogListener(SettingsActivity.this, 1));
			AlertDialog alert = builder.create();
			alert.show();
			
		} else if (v == findViewById(R.id.box_game_rule)) {
			// This is the static array itself, not a copy, so the dialog always opens with the
			// last saved solo rules.
			boolean[] ruleOptions = GameApplication.soloGameRuleOptions;
			if (ruleDialog == null) {
				ruleDialog = new Dialog(SettingsActivity.this);
				ruleDialog.setContentView(R.layout.dialog_rule);
				ruleDialog.setTitle(app.getString(R.string.text_dialog_rule_title));
				// Not cancelable, so the OK button, whose clicks come back to this onClick, is the
				// only way to close it.
				ruleDialog.setCancelable(false);
				ruleDialog.findViewById(R.id.button_rule_ok).setOnClickListener(this);
			}
			
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d1)).setChecked(ruleOptions[0]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d4)).setChecked(ruleOptions[1]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_ps)).setChecked(ruleOptions[2]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_ts)).setChecked(ruleOptions[3]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d3)).setChecked(ruleOptions[4]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d5)).setChecked(ruleOptions[5]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d2)).setChecked(ruleOptions[6]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d6)).setChecked(ruleOptions[7]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_dc)).setChecked(ruleOptions[8]);
			
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d1)).setEnabled(true);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d4)).setEnabled(true);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_ps)).setEnabled(true);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_ts)).setEnabled(true);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d3)).setEnabled(true);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d5)).setEnabled(true);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d2)).setEnabled(true);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d6)).setEnabled(true);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_dc)).setEnabled(true);

			// Shown with all nine boxes enabled, because solo rules are always editable here,
			// unlike the read-only net game case.
			ruleDialog.show();
			
		} else if (ruleDialog != null && v == ruleDialog.findViewById(R.id.button_rule_ok)) {
    		
    		// Remember the new rule.
    		boolean[] newRuleOptions = GameApplication.soloGameRuleOptions;
    		
    		// The boxes are read in the same index order NetGameActivity's rule dialog uses, and
    		// the values land directly in GameApplication.soloGameRuleOptions.
    		newRuleOptions[0] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d1)).isChecked();
    		newRuleOptions[1] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d4)).isChecked();
    		newRuleOptions[2] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_ps)).isChecked();
    		newRuleOptions[3] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_ts)).isChecked();
    		newRuleOptions[4] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d3)).isChecked();
    		newRuleOptions[5] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d5)).isChecked();
    		newRuleOptions[6] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d2)).isChecked();
    		newRuleOptions[7] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d6)).isChecked();
    		newRuleOptions[8] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_dc)).isChecked();
    		
    		// Save the new rule.
    		
    		for (int i=0; i<9; i++) {
				((GameApplication) getApplicationContext()).savePreference("soloGameRuleOptions" + i, newRuleOptions[i]);
			}
    		
    		// Update the new rule to current game.
			if (app != null && app.currentGame != null) {
				// Each option was saved above under its own key, soloGameRuleOptions0 through
				// soloGameRuleOptions8. The values are then copied into the game's own array
				// rather than sharing the reference, so later edits reach the game only through
				// another OK.
				GamePlayer player = app.currentGame;
				// Throws if the game's ruleOptions is null or shorter than 9.
				System.arraycopy(newRuleOptions, 0, player.ruleOptions, 0, 9);
			}
			
			// Dismiss the rule dialog box.
			ruleDialog.dismiss();
			// Clearing the reference makes the next rule-row click build a new dialog.
			ruleDialog = null;
			
		} else if (v == findViewById(R.id.box_networkaccess)) {
			// The row just clicks its checkbox, which toggles it and comes back through the next
			// branch; every row below follows the same pattern.
			findViewById(R.id.checkbox_allow_network_access).performClick();
		} else if (v == findViewById(R.id.checkbox_allow_network_access)) {
			// Reads the state after the toggle; the preference key matches the flag name.
			GameApplication.networkAccessFlag = ((CheckBox) findViewById(R.id.checkbox_allow_network_access)).isChecked();
			((GameApplication) getApplicationContext()).savePreference("networkAccessFlag", GameApplication.networkAccessFlag);
			((TextView) findViewById(R.id.text_networkaccess_value)).
					setText(GameApplication.networkAccessFlag ? 
							R.string.text_value_on : R.string.text_value_off);

		} else if (v == findViewById(R.id.box_savepassword)) {
			findViewById(R.id.checkbox_save_password).performClick();
		} else if (v == findViewById(R.id.checkbox_save_password)) {
			GameApplication.savePasswordFlag = ((CheckBox) findViewById(R.id.checkbox_save_password)).isChecked();
			((GameApplication) getApplicationContext()).savePreference("savePasswordFlag", GameApplication.savePasswordFlag);
			// Turning saving off also forgets the in-memory password and removes the savePassword
			// key from the PrefFile preferences, and commit writes that removal before returning.
			// Turning it on removes or restores nothing.
			if (!GameApplication.savePasswordFlag) {
				// Forget the stored password.
				GameApplication.savedPassword = null;
				SharedPreferences.Editor editor = app.getApplicationContext()
						.getSharedPreferences("PrefFile", MODE_PRIVATE).edit();
				editor.remove("savePassword");
				editor.commit();
			}
			((TextView) findViewById(R.id.text_savepassword_value)).
					setText(GameApplication.savePasswordFlag ? 
							R.string.text_value_on : R.string.text_value_off);

		} else if (v == findViewById(R.id.box_chat_system_msg)) {
			findViewById(R.id.checkbox_chat_system_msg).performClick();
		} else if (v == findViewById(R.id.checkbox_chat_system_msg)) {
			GameApplication.chatSystemMsgFlag = ((CheckBox) findViewById(R.id.checkbox_chat_system_msg)).isChecked();
			((GameApplication) getApplicationContext()).savePreference("chatSystemMsgFlag", GameApplication.chatSystemMsgFlag);
			((TextView) findViewById(R.id.text_chat_system_msg_value)).
					setText(GameApplication.chatSystemMsgFlag ? 
							getString(R.string.text_value_on) : getString(R.string.text_value_off));

		} else if (v == findViewById(R.id.box_screen_always_on)) {
			findViewById(R.id.checkbox_screen_always_on).performClick();
		} else if (v == findViewById(R.id.checkbox_screen_always_on)) {
			// NetGameActivity reads this flag only in onCreate, so the change takes effect the
			// next time that screen is created.
			GameApplication.screenAlwaysOnFlag = ((CheckBox) findViewById(R.id.checkbox_screen_always_on)).isChecked();
			((GameApplication) getApplicationContext()).savePreference("screenAlwaysOnFlag", GameApplication.screenAlwaysOnFlag);
			((TextView) findViewById(R.id.text_screen_always_on_value)).
					setText(GameApplication.screenAlwaysOnFlag ? 
							R.string.text_value_on : R.string.text_value_off);
			
		} else if (v == findViewById(R.id.box_sound_on)) {
			findViewById(R.id.checkbox_sound_on).performClick();
		} else if (v == findViewById(R.id.checkbox_sound_on)) {
			// Saved under the key soundOn rather than the flag's name, so code that reads this
			// preference must use that key.
			GameApplication.soundOnFlag = ((CheckBox) findViewById(R.id.checkbox_sound_on)).isChecked();
			((GameApplication) getApplicationContext()).savePreference("soundOn", GameApplication.soundOnFlag);
			((TextView) findViewById(R.id.text_sound_on_value)).
					setText(GameApplication.soundOnFlag ? 
							R.string.text_value_on : R.string.text_value_off);

		} else if (v == findViewById(R.id.box_tile_mark)) {
			findViewById(R.id.checkbox_tile_mark).performClick();
		} else if (v == findViewById(R.id.checkbox_tile_mark)) {
			GameApplication.tileMarkFlag = ((CheckBox) findViewById(R.id.checkbox_tile_mark)).isChecked();
			((GameApplication) getApplicationContext()).savePreference("tileMarkFlag", GameApplication.tileMarkFlag);
			((TextView) findViewById(R.id.text_tile_mark_value)).
					setText(GameApplication.tileMarkFlag ? 
							R.string.text_value_on : R.string.text_value_off);
			
		} else if (v == findViewById(R.id.box_fling)) {
			findViewById(R.id.checkbox_fling_flag).performClick();
		} else if (v == findViewById(R.id.checkbox_fling_flag)) {
			GameApplication.flingFlag = ((CheckBox) findViewById(R.id.checkbox_fling_flag)).isChecked();
			((GameApplication) getApplicationContext()).savePreference("flingFlag", GameApplication.flingFlag);
			((TextView) findViewById(R.id.text_fling_value)).
					setText(GameApplication.flingFlag ? 
							getString(R.string.text_value_on) : getString(R.string.text_value_off));
			
		}
	}

}
