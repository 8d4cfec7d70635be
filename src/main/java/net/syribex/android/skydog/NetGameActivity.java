/*
 * Runs the networked game screen. onCreate registers the activity with the application, loads the
 * netgame layout, hooks up the playing view, and opens an editable rule dialog when the current
 * game's partner value is 0. The rule dialog fills nine checkboxes from the controller's
 * ruleOptions. Pressing OK copies the boxes back, marks the player as partner 1 and not ready, and
 * sends one byte per option to the server. The options menu opens the chat log, shows status, or
 * offers free seats to join, and Join is enabled only while the player is waiting. Back is caught
 * and routed through a reusable quit confirmation dialog.
 */
package net.syribex.android.skydog;

import app.chat.GameActivity;
import app.chat.GameApplication;
import app.chat.GamePlayer;
import app.chat.NetGameDialogListener;
import app.chat.GameTableState;
import app.chat.PlayerList;
import app.cards.PacketBuffer;
import app.cards.PacketWriter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import java.util.ArrayList;

public class NetGameActivity extends GameActivity 
		  implements View.OnClickListener {
	
	/**
	 * Labels of the last seat-choice dialog, rebuilt each time Join is selected: entry 0 is
	 * "Cancel", followed by one "Join <direction>" per free seat in seat order.
	 */
	public String[] joinOptions;
	/**
	 * Built on the first Back press and reshown afterwards, so the activity keeps a single quit
	 * dialog.
	 */
	public AlertDialog quitDialog = null;
	/**
	 * Created lazily by showRuleDialog and set back to null when OK is pressed, so the next call
	 * builds a fresh dialog.
	 */
	public Dialog ruleDialog = null;
	
	/**
	 * When showRealRule is false the boxes are disabled and the dialog only displays the rules,
	 * though OK still closes it. The dialog is not cancelable, so the OK button, wired to this
	 * activity's onClick, is the only way out.
	 */
	public final void showRuleDialog(boolean showRealRule) {
		if (ruleDialog == null) {
			ruleDialog = new Dialog(NetGameActivity.this);
			ruleDialog.setContentView(R.layout.dialog_rule);
			ruleDialog.setTitle(app.getString(R.string.text_dialog_rule_title));
			ruleDialog.setCancelable(false);
			
			View okButton = ruleDialog.findViewById(R.id.button_rule_ok);
			okButton.setOnClickListener(NetGameActivity.this);
		}
		
		GamePlayer player = controller;
		// Index order is d1, d4, ps, ts, d3, d5, d2, d6, dc. onClick and SettingsActivity use the
		// same order, so all three must change together. When ruleOptions is null, the boxes
		// keep whatever state they had.
		if (player.ruleOptions != null) {
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d1)).setChecked(player.ruleOptions[0]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d4)).setChecked(player.ruleOptions[1]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_ps)).setChecked(player.ruleOptions[2]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_ts)).setChecked(player.ruleOptions[3]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d3)).setChecked(player.ruleOptions[4]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d5)).setChecked(player.ruleOptions[5]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d2)).setChecked(player.ruleOptions[6]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_d6)).setChecked(player.ruleOptions[7]);
			((CheckBox) ruleDialog.findViewById(R.id.checkbox_dc)).setChecked(player.ruleOptions[8]);
		}
		
		((CheckBox) ruleDialog.findViewById(R.id.checkbox_d1)).setEnabled(showRealRule); 
		((CheckBox) ruleDialog.findViewById(R.id.checkbox_d4)).setEnabled(showRealRule); 
		((CheckBox) ruleDialog.findViewById(R.id.checkbox_ps)).setEnabled(showRealRule); 
		((CheckBox) ruleDialog.findViewById(R.id.checkbox_ts)).setEnabled(showRealRule); 
		((CheckBox) ruleDialog.findViewById(R.id.checkbox_d3)).setEnabled(showRealRule); 
		((CheckBox) ruleDialog.findViewById(R.id.checkbox_d5)).setEnabled(showRealRule); 
		((CheckBox) ruleDialog.findViewById(R.id.checkbox_d2)).setEnabled(showRealRule); 
		((CheckBox) ruleDialog.findViewById(R.id.checkbox_d6)).setEnabled(showRealRule); 
		((CheckBox) ruleDialog.findViewById(R.id.checkbox_dc)).setEnabled(showRealRule); 
		
		ruleDialog.show();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		app.netGameActivity = this;
			
		if (!GameApplication.optionMenuButtonFlag) {
			// Window features must be requested before setContentView; with the option menu button
			// flag off, the title bar is dropped.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.netgame);		
		
		gameView = (GamePlayingView) findViewById(R.id.gameview);
		gameView.requestFocus();
		gameView.setActivity(NetGameActivity.this);
		
		// Partner 0 is the only value for which onClick sends the chosen rules, and onClick sets
		// the controller's partner to 1 afterwards, so the editable dialog belongs to that earlier
		// stage.
		if (app.currentGame.partner == 0) {
			showRuleDialog(true);
		}
		
		// Keep screen on if this option is turned on.
		if (GameApplication.screenAlwaysOnFlag) {
			// The flag is read only here, so a change made in settings affects the next net game
			// screen, not one already open.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.netgame_menu, menu);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		// Every branch, and any unknown item, returns true, so selections never reach the
		// superclass.
		if (itemId == R.id.menu_item_chatlog) {
			Intent intent = new Intent();
			intent.setClass(NetGameActivity.this, MessageActivity.class);
			startActivity(intent);
		} else if (itemId == R.id.menu_item_status) {
			showStatusDialog();
		} else if (itemId == R.id.menu_item_join) {
			ArrayList<String> options = new ArrayList<String>();
			options.add("Cancel");
			PlayerList playerList = app.chatLog.connection.self.presence;
			if (playerList != null) {
				// Holds the list's monitor while scanning, so code that also locks it can't change
				// count, items or flags mid-loop. A seat is offered when it has no occupant and
				// flag 0. For example, with count 4 and seats 1 and 3 empty with flag 0, the
				// options become Cancel, Join DIRECTION_NAMES[1] and Join DIRECTION_NAMES[3].
				synchronized(playerList) {
					for (int i=0; i<playerList.count; i++) {
						if (playerList.items[i] == null
								&& playerList.flags[i] == 0) {
							options.add("Join " + GamePlayer.DIRECTION_NAMES[i]);
						}
					}
				}
				// toArray fills the presized array. The dialog appears only when presence is
				// non-null; otherwise choosing Join does nothing.
				joinOptions = new String[options.size()];
				joinOptions = options.toArray(joinOptions);
				AlertDialog.Builder builder = new AlertDialog.Builder(NetGameActivity.this);
				builder.setTitle(R.string.text_dialog_actions_title);
				// The listener, built with this activity and mode 1, receives the index of the
				// tapped entry in joinOptions.
				builder.setItems(joinOptions, new NetGameDialogListener(this, 1));
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem statusItem = menu.findItem(R.id.menu_item_status);
		// The status item is enabled whatever the game state.
		statusItem.setEnabled(true);
		
		MenuItem joinItem = menu.findItem(R.id.menu_item_join);
		// The cast throws ClassCastException if currentGame is not a GameTableState.
		GamePlayer player = (GameTableState) app.currentGame;
		if (joinItem != null && player != null) {
			PlayerList playerList = app.chatLog.connection.self.presence;
			// Stays false unless the player is waiting and presence is non-null, so Join is
			// disabled in every other case.
			boolean join = false;
			if (player.waiting && playerList != null) {
				// Check for an empty seat.
				boolean emptySeat = false;
				for (int i=0; i<playerList.count; i++) {
					if (playerList.items[i] == null
							&& playerList.flags[i] == 0) {
						emptySeat = true;
						break;
					}
				}
				// Check for an absent seat reserved for this user.
				boolean absentSeat = false;
				for (int i=0; i<playerList.count; i++) {
					if (playerList.items[i] == null
							&& playerList.flags[i] == 2) {
						// A seat with flag 2 whose label equals this user's name counts as
						// reserved for this user and blocks joining.
						if (app.chatLog.connection.self.name
								.equals(playerList.labels[i])) {
							absentSeat = true;
							break;
						}
					}
				}
				// Example: one empty seat with flag 0 plus a flag-2 seat labelled with this user's
				// name gives true && !true, so Join is disabled; without that reserved seat it is
				// enabled.
				join = emptySeat && !absentSeat;
			}
			joinItem.setEnabled(join);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		
    	// The OK button lives in the dialog's window, so it is looked up through ruleDialog; the
    	// null check skips this branch once the dialog has been dismissed.
    	if (ruleDialog != null && v == ruleDialog.findViewById(R.id.button_rule_ok)) {
    		GamePlayer player = controller;
			// Only partner 0 may submit rules; otherwise the dialog is simply dismissed below.
			if (player.partner == 0) {
				// Writes into the controller's own array, in the same index order showRuleDialog
				// reads from, so the array must have at least nine entries.
				boolean[] ruleOptions = controller.ruleOptions;
				
				ruleOptions[0] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d1)).isChecked();
				ruleOptions[1] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d4)).isChecked();
				ruleOptions[2] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_ps)).isChecked();
				ruleOptions[3] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_ts)).isChecked();
				ruleOptions[4] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d3)).isChecked();
				ruleOptions[5] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d5)).isChecked();
				ruleOptions[6] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d2)).isChecked();
				ruleOptions[7] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_d6)).isChecked();
				ruleOptions[8] = ((CheckBox) ruleDialog.findViewById(R.id.checkbox_dc)).isChecked();
				// With partner now 1, a later OK on a reopened dialog only closes it instead of
				// resending; ready is cleared at the same time.
				player.partner = 1;
				player.ready = false;
				
				// Send the chosen rule options to the server.
				GameTableState netPlayer = (GameTableState) player;
				byte seat = player.seat;
				PacketBuffer buffer = netPlayer.outputBuffer;
				// Clears the output buffer first so the packet holds only the option bytes written
				// below.
				buffer.resetLengths();
				// This is the same array just filled, so the payload is one byte per option, 1 for
				// checked and 0 for not, in dialog index order; nine options give nine bytes.
				boolean[] options = netPlayer.ruleOptions;
				for (int i = 0; i < options.length; i++) {
					buffer.writeByte(options[i] ? (byte) 1 : (byte) 0);
				}
				// The player's seat is handed to the encoder together with the option bytes.
				byte[] packet = PacketWriter.encodePacket(33, (byte) 10, seat, buffer);
				netPlayer.connection.sendPacket(packet);
			}
    		
    		// Dismiss the rule dialog box.
    		ruleDialog.dismiss();
    		// Clearing the reference makes the next showRuleDialog build a new dialog.
    		ruleDialog = null;
    		
    		// Redraw the playing view.
    		if (gameView != null) gameView.invalidate();
    	}
    	
    	// Runs for every click, including OK, so GameActivity's own click handling still applies.
    	super.onClick(v);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ask for confirmation before quitting on the Back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (quitDialog == null) {
				quitDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Confirm Action")
					.setMessage("This will quit the current game, are you sure?")
					.setPositiveButton("Yes", new NetGameDialogListener(this, 0))
					.setNegativeButton("No", null)
					.show();
			} else {
				quitDialog.show();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
